/* Stand-in for the Twitter Kit on Fabric (sign-in and share service), which no registry serves: only the members the app calls. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Sets up no kits here, unlike Fabric.
     */
    public static void with(Context context, Kit... kitList) {
    }
}
