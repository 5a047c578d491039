package com.garlano.ituner;

public final class Manifest {
    public static final class permission {
        /**
         * Prefixed with the application id com.garlano.itunerclassical.
         */
        public static final String C2D_MESSAGE = "com.garlano.itunerclassical.permission.C2D_MESSAGE";
    }
}
