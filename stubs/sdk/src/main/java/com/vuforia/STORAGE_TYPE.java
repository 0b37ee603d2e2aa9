/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

public final class STORAGE_TYPE {
    /** A path in the app's assets. */
    public static final int STORAGE_APPRESOURCE = 1;
    /** An absolute file path. */
    public static final int STORAGE_ABSOLUTE = 2;

    private STORAGE_TYPE() {
    }
}
