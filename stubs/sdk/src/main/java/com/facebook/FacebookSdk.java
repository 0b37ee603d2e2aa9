/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Empty, unlike the SDK's.
     */
    public static void sdkInitialize(Context context) {
    }
}
