/* Stand-in for the TNK ad SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.tnkfactory.ad;

import android.content.Context;

public class TnkSession {
    /**
     * Empty, while TNK reports the launch.
     */
    public static void applicationStarted(Context context) {
    }

    public static void actionCompleted(Context context, String actionName) {
    }
}
