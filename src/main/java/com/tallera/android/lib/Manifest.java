/*
 * Holds the push-message permission name as a string constant.
 */
package com.tallera.android.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tallera.app574.permission.C2D_MESSAGE";
    }
}
