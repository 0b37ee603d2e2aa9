/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

public class CameraUpdateFactory {
    public static CameraUpdate newMapPointBounds(MapPointBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
