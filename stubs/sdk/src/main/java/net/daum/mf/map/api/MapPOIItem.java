/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

/** A marker on the map. */
public class MapPOIItem {
    public enum MarkerType { CustomImage }

    private int tag;
    private MapPoint mapPoint;

    /**
     * The name is dropped here, where the Daum map shows it in the marker's callout balloon.
     */
    public void setItemName(String itemName) {
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }

    public void setMarkerType(MarkerType markerType) {
    }

    public void setCustomImageResourceId(int resourceId) {
    }

    public void setCustomImageAutoscale(boolean autoscale) {
    }

    public void setCustomImageAnchor(float x, float y) {
    }

    public void setShowDisclosureButtonOnCalloutBalloon(boolean show) {
    }
}
