/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/** Logs the app's activation and deactivation, the events Facebook counts app use by. */
public class AppEventsLogger {
    /**
     * Only logs locally; the SDK sends the event.
     */
    public static void activateApp(Context context) {
        Log.d("FacebookSDK", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.d("FacebookSDK", "deactivateApp " + context.getPackageName());
    }
}
