package com.ixsafen.twitter;

public final class Manifest {
    public static final class permission {
        /**
         * Holds the com.ralneno.stars package name, not this library's package.
         */
        public static final String C2D_MESSAGE="com.ralneno.stars.permission.C2D_MESSAGE";
    }
}
