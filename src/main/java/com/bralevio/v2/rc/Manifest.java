/*
 * Exposes one permission name as a constant string other code can reference.
 */
package com.bralevio.v2.rc;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.bralevio.wls_97215525.rc.permission.C2D_MESSAGE";
    }
}
