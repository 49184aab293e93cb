package com.jalvator.main;

/**
 * Holds the same C2D_MESSAGE permission name as com.jalvator.parse.Manifest.
 */
public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
	}
}
