/* Stand-in for the IGAWorks SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.igaworks.adbrix;

import java.util.ArrayList;
import java.util.List;

public class IgawAdbrix {
    /** The retention events reported, "activity" or "activity/sub"; the real SDK sends them to its server. */
    public static final List<String> events = new ArrayList<>();

    public static void retention(String activityName) {
        events.add(activityName);
    }

    public static void retention(String activityName, String subActivityName) {
        events.add(activityName + "/" + subActivityName);
    }
}
