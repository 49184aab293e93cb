/*
 * Exposes one permission-name string constant as Manifest.permission.C2D_MESSAGE.
 */
package com.jalvator.tools;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
	}
}
