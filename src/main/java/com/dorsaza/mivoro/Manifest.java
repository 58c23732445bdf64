/*
 * Holds permission name strings as constants, so callers avoid repeating the literals.
 */
package com.dorsaza.mivoro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorsaza.mivoro.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
