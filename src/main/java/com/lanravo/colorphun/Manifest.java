/*
 * Declares the permission string constant C2D_MESSAGE, namespaced under the app's package.
 */
package com.lanravo.colorphun;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanravo.colorphun.permission.C2D_MESSAGE";
    }
}
