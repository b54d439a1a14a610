/*
 * Holds the app's custom permission name as a string constant.
 */
package com.brisalor.activitylog;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE = "com.brisalor.activitylog.permission.C2D_MESSAGE";
    }
}
