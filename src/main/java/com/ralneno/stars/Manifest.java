/*
 * Holds the C2D_MESSAGE permission name for the com.ralneno.stars package.
 */
package com.ralneno.stars;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralneno.stars.permission.C2D_MESSAGE";
    }
}
