/* Stand-in for Google Play services App Invites (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite {
    public static final Api API = new Api("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}
