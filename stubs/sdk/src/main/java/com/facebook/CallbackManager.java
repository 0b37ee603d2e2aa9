/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Routes the results of the Facebook screens to the callbacks registered for them. */
public interface CallbackManager {
    /** Returns true when the result belonged to a registered Facebook screen. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
