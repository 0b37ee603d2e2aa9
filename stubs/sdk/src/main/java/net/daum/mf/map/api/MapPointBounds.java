/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

/** The smallest latitude/longitude box holding the given points or boxes. */
public class MapPointBounds {
    final double south, west, north, east;

    public MapPointBounds(MapPoint bottomLeft, MapPoint topRight) {
        south = bottomLeft.getMapPointGeoCoord().latitude;
        west = bottomLeft.getMapPointGeoCoord().longitude;
        north = topRight.getMapPointGeoCoord().latitude;
        east = topRight.getMapPointGeoCoord().longitude;
    }

    public MapPointBounds(MapPointBounds[] bounds) {
        double s = Double.MAX_VALUE, w = Double.MAX_VALUE, n = -Double.MAX_VALUE, e = -Double.MAX_VALUE;
        for (MapPointBounds b : bounds) {
            s = Math.min(s, b.south);
            w = Math.min(w, b.west);
            n = Math.max(n, b.north);
            e = Math.max(e, b.east);
        }
        south = s;
        west = w;
        north = n;
        east = e;
    }

    public MapPoint getCenter() {
        return MapPoint.mapPointWithGeoCoord((south + north) / 2, (west + east) / 2);
    }
}
