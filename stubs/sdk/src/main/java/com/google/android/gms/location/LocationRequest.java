/* Stand-in for Google Play services location (the Play services host), which no registry serves: only the members the app calls. */
package com.google.android.gms.location;

/** How often and how precisely fixes are wanted; the stand-in host delivers every fix the run feeds. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Every setter here ignores its argument, while Play services keeps the values.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        return this;
    }
}
