package com.dalrovel.ar.tw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names declared by this app; the string must match the one declared in the app
     * manifest.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalrovel.ar.tw.permission.C2D_MESSAGE";
    }
}
