/* Stand-in for Google Play services App Invites (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Finds the invitation that opened the activity: an intent carrying a deep link (its data Uri),
 * as the host hands it on after an invite link was followed. No deep link: RESULT_CANCELED.
 */
public class AppInviteApi {

    /**
     * Reads only the activity's own intent; Play services looks up the invitation for the install
     * instead.
     */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean launchDeepLink) {
        Intent intent = activity.getIntent();
        boolean found = client.hasApi(AppInvite.API) && AppInviteReferral.hasReferral(intent);
        if (found && launchDeepLink)
            activity.startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
        return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult(
                new Status(found ? Status.SUCCESS : Status.RESULT_CANCELED), found ? intent : null));
    }
}
