/* Stand-in for the TNK ad SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.tnkfactory.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TnkSession {
    /** The actions reported, in order; the real SDK sends them to its server. */
    public static final List<String> actions = new ArrayList<>();

    public static void applicationStarted(Context context) {
        actions.add("app_started");
    }

    public static void actionCompleted(Context context, String actionName) {
        actions.add(actionName);
    }
}
