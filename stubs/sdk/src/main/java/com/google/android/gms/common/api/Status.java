/* Stand-in for Google Play services (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.common.api;

/** The outcome of a call: code 0 is success. */
public final class Status {
    public static final int SUCCESS = 0;
    /**
     * An int code here, while Play services' Status.RESULT_CANCELED is a Status object.
     */
    public static final int RESULT_CANCELED = 16;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
