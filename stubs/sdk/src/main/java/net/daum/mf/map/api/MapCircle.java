/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

/** A circle of a radius in metres around a point. */
public class MapCircle {
    private static final double METRES_PER_DEGREE = 111320.0;

    private final MapPoint center;
    private final int radius;

    /**
     * The colours are ignored, where the Daum map draws the circle in them.
     */
    public MapCircle(MapPoint center, int radius, int strokeColor, int fillColor) {
        this.center = center;
        this.radius = radius;
    }

    public void setTag(int tag) {
    }

    /** The box around the circle: the radius turned into degrees at the centre's latitude. */
    public MapPointBounds getBound() {
        MapPoint.GeoCoordinate c = center.getMapPointGeoCoord();
        double dLat = radius / METRES_PER_DEGREE;
        double dLng = radius / (METRES_PER_DEGREE * Math.cos(Math.toRadians(c.latitude)));
        return new MapPointBounds(MapPoint.mapPointWithGeoCoord(c.latitude - dLat, c.longitude - dLng),
                MapPoint.mapPointWithGeoCoord(c.latitude + dLat, c.longitude + dLng));
    }
}
