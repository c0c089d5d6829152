/*
 * Holds the package's cloud-to-device messaging permission name as a string constant.
 */
package com.rallerix.doktergratis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.rallerix.doktergratis.permission.C2D_MESSAGE";
    }
}
