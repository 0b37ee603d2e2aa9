/* Stand-in for Firebase Analytics (Google's servers), which no registry serves: only the members the app calls. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    private static FirebaseAnalytics instance;

    /** The events logged, in order; the real SDK uploads them. */
    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Keeps only the name and drops the bundle, while Firebase Analytics also uploads the
     * parameters.
     */
    public void logEvent(String name, Bundle bundle) {
        events.add(name);
    }
}
