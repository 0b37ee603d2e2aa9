/* Stand-in for Google Play services (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    /** Nothing here makes a failed result: the stand-in host always connects. */
    public String getErrorMessage() {
        return null;
    }
}
