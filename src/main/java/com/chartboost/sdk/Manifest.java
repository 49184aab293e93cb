package com.chartboost.sdk;

public final class Manifest {

    /**
     * Holds the permission name as a compile-time string constant.
     */
    public static final class permission {

        /**
         * Permission for Cloud to Device Messaging
         */
        public static final String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
    }
}
