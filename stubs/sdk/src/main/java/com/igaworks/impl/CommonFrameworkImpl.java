/* Stand-in for the IGAWorks SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.igaworks.impl;

import android.app.ActivityThread;
import android.content.Context;

public class CommonFrameworkImpl {

    /** The context the SDK works in: the running application. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
