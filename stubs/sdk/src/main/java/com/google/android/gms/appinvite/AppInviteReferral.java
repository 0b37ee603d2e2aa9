/* Stand-in for Google Play services App Invites (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.appinvite;

import android.content.Intent;

/** Reads an invitation intent: the deep link is its data Uri; the host marks a first open from the store. */
public final class AppInviteReferral {
    /** Boolean extra the host sets when the app was installed and opened from the store through the invite. */
    public static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    private AppInviteReferral() {
    }

    /**
     * Any intent with a data Uri counts here; the library looks for its own referral extras.
     */
    public static boolean hasReferral(Intent intent) {
        return intent != null && intent.getData() != null;
    }

    public static String getDeepLink(Intent intent) {
        return hasReferral(intent) ? intent.getDataString() : null;
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }
}
