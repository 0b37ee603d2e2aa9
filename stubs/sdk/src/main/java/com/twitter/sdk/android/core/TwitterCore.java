/* Stand-in for the Twitter Kit on Fabric (sign-in and share service), which no registry serves: only the members the app calls. */
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    /**
     * Drops authConfig, which Twitter Kit keeps.
     */
    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
