/* Stand-in for Google Play services (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Drops the code the library keeps.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
    }
}
