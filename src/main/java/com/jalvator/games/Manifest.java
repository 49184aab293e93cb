package com.jalvator.games;

/** Wrapper class for AndroidManifest.xml resources. */
public final class Manifest {
	/**
	 * The lowercase nested class name follows Android's Manifest.permission naming.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
	}
}
