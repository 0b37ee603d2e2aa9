/* Stand-in for the IGAWorks SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.igaworks;

import android.app.Activity;
import android.app.Application;

public class IgawCommon {
    /**
     * Empty here, while the IGAWorks SDK tracks sessions.
     */
    public static void autoSessionTracking(Application app) {
    }

    public static void protectSessionTracking(Activity activity) {
    }
}
