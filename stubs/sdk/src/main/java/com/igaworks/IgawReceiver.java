/* Stand-in for the IGAWorks SDK (ad and analytics service), which no registry serves: only the members the app calls. */
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the install referrer broadcast; the real SDK reports it to its server. */
public class IgawReceiver extends BroadcastReceiver {
    /** The last referrer received, null before one arrives. */
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
            referrer = intent.getStringExtra("referrer");
    }
}
