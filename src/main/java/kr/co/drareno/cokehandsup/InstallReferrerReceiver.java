/*
 * Forwards each broadcast it receives, with the same context and intent, to two SDK receivers in
 * turn: first TnkReceiver, then IgawReceiver.
 */
package kr.co.drareno.cokehandsup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.tnkfactory.ad.TnkReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new TnkReceiver().onReceive(context, intent);
        new IgawReceiver().onReceive(context, intent);
    }
}
