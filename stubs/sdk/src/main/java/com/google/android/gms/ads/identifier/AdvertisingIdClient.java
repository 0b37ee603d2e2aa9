/* Stand-in for the Google Play services advertising id (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/** The device's advertising id, made by the host once (a random UUID) and the same for every later call. */
public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Kept in memory only, so each process start gets a new id, unlike the device's persistent
     * one.
     */
    private static String deviceId;

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (deviceId == null)
            deviceId = UUID.randomUUID().toString();
        return new Info(deviceId);
    }
}
