/* Stand-in for Google Play services location (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

/** Receives the fixes of a location request. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
