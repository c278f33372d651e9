package com.sylevik.android;

public final class Manifest {
    /**
     * Referenced as Manifest.permission.C2D_MESSAGE, in the platform's permission-constant style.
     */
    public static final class permission {
        /**
         * Permission used to limit push notifications to (just) this app
         */
        public static final String C2D_MESSAGE = "com.sylevik.android.permission.C2D_MESSAGE";
    }
}
