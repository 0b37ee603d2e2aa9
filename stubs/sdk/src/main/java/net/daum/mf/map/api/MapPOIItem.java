/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

/** A marker on the map. */
public class MapPOIItem {
    public enum MarkerType { CustomImage }

    private String itemName;
    private int tag;
    private MapPoint mapPoint;
    private MarkerType markerType;
    private int customImageResourceId;
    private boolean customImageAutoscale;
    private float anchorX, anchorY;
    private boolean showDisclosureButton = true;

    public void setItemName(String itemName) {
        this.itemName = itemName;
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
        this.markerType = markerType;
    }

    public void setCustomImageResourceId(int resourceId) {
        customImageResourceId = resourceId;
    }

    public void setCustomImageAutoscale(boolean autoscale) {
        customImageAutoscale = autoscale;
    }

    public void setCustomImageAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setShowDisclosureButtonOnCalloutBalloon(boolean show) {
        showDisclosureButton = show;
    }
}
