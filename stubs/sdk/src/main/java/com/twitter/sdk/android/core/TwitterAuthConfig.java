/* Stand-in for the Twitter Kit on Fabric (sign-in and share service), which no registry serves: only the members the app calls. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /**
     * Drops both keys, unlike Twitter Kit.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
