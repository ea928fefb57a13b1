/*
 * Exposes a single permission name constant, C2D_MESSAGE, scoped to this application package.
 */
package com.garvebex.trinityseven;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garvebex.trinityseven.permission.C2D_MESSAGE";
    }
}
