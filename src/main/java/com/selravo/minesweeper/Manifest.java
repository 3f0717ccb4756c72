/*
 * Exposes one permission name string as a compile-time constant under a nested permission class.
 */
package com.selravo.minesweeper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selravo.minesweeper.permission.C2D_MESSAGE";
    }
}
