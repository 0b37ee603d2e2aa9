/* Stand-in for Firebase Instance ID (the Play services host and Google's servers), which no registry serves: only the members the app calls. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service the host calls on onTokenRefresh when it has issued a new token. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
