/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.jalvator.google.billing;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.ralneno.stars.permission.C2D_MESSAGE";
    }
}
