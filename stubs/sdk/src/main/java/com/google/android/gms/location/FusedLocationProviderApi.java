/* Stand-in for Google Play services location (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners registered through connected clients. There is no GPS here: a run or test
 * hands fixes in through {@link #deliverLocation(Location)}, the way the host reports them.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, LocationRequest> listeners = new LinkedHashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        listeners.put(listener, request);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }

    /** The run's entry point: hands one fix to every listener registered now. */
    public void deliverLocation(Location location) {
        for (LocationListener listener : new ArrayList<>(listeners.keySet()))
            listener.onLocationChanged(new Location(location));
    }

    public List<LocationListener> getListeners() {
        return new ArrayList<>(listeners.keySet());
    }
}
