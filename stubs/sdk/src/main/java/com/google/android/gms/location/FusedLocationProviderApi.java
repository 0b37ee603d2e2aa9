/* Stand-in for Google Play services location (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the listeners registered through connected clients. There is no GPS here: a run or test
 * hands fixes in through {@link #deliverLocation(Location)}, the way the host reports them. A
 * client that has disconnected gets no more fixes.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();

    /**
     * Returns nothing here, where Play services returns a PendingResult<Status>, and the request's
     * interval, priority and displacement are ignored, so every fix fed in is delivered.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        listeners.put(listener, client);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }

    /** The run's entry point: hands one fix to every listener registered through a connected client. */
    public void deliverLocation(Location location) {
        for (Map.Entry<LocationListener, GoogleApiClient> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue().isConnected())
                entry.getKey().onLocationChanged(new Location(location));
            else
                listeners.remove(entry.getKey());
        }
    }
}
