/*
 * Holds one permission-name string constant, C2D_MESSAGE, for this package.
 */
package com.jalvator.facebook;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
	} 
}
