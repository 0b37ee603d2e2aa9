/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

/** Where the map's camera goes: the area it must show, with a padding in pixels. */
public class CameraUpdate {
    final MapPointBounds bounds;
    final int padding;

    CameraUpdate(MapPointBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
