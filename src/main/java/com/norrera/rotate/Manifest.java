/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norrera.rotate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norrera.rotate.permission.C2D_MESSAGE";
    }
}
