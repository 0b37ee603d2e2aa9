/* Stand-in for the Daum map SDK (a map renderer), which no registry serves: only the members the app calls. */
package net.daum.mf.map.api;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view: keeps the centre, zoom level and markers the app puts on it, and reports
 * to its listeners. No tiles are drawn. It reports itself initialized once it is attached to a
 * window; taps and location updates of the map are the map's calls into the app, made by a run.
 */
public class MapView extends View {
    public static final int MIN_ZOOM_LEVEL = -2;
    public static final int MAX_ZOOM_LEVEL = 14;

    public interface MapViewEventListener {
        void onMapViewInitialized(MapView mapView);
        void onMapViewCenterPointMoved(MapView mapView, MapPoint mapPoint);
        void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);
        void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);
        void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);
        void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);
        void onMapViewDragStarted(MapView mapView, MapPoint mapPoint);
        void onMapViewDragEnded(MapView mapView, MapPoint mapPoint);
        void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint);
    }

    public interface CurrentLocationEventListener {
        void onCurrentLocationUpdate(MapView mapView, MapPoint mapPoint, float accuracy);
        void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float heading);
        void onCurrentLocationUpdateFailed(MapView mapView);
        void onCurrentLocationUpdateCancelled(MapView mapView);
    }

    private MapViewEventListener mapViewEventListener;
    private boolean initialized;
    private int zoomLevel;
    private MapPoint center = MapPoint.mapPointWithGeoCoord(0, 0);
    private final List<MapPOIItem> poiItems = new ArrayList<>();

    public MapView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.rgb(0xE4, 0xEE, 0xD8));
    }

    /**
     * The key is ignored here, where the Daum map checks it before it serves map tiles.
     */
    public void setDaumMapApiKey(String apiKey) {
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
    }

    /**
     * The listener is not even stored, so the view never calls it; the Daum map reports the
     * device's location and heading to it while location tracking is on.
     */
    public void setCurrentLocationEventListener(CurrentLocationEventListener listener) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (initialized)
            return;
        initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (mapViewEventListener != null)
                    mapViewEventListener.onMapViewInitialized(MapView.this);
            }
        });
    }

    public void setShowCurrentLocationMarker(boolean show) {
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int level, boolean animated) {
        zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, level));
        if (mapViewEventListener != null)
            mapViewEventListener.onMapViewZoomLevelChanged(this, zoomLevel);
        invalidate();
    }

    public void setMapCenterPoint(MapPoint point, boolean animated) {
        center = point;
        if (mapViewEventListener != null)
            mapViewEventListener.onMapViewCenterPointMoved(this, center);
        invalidate();
    }

    /** Centres the map on the area; the zoom level stays, since no tiles are drawn. */
    public void moveCamera(CameraUpdate update) {
        setMapCenterPoint(update.bounds.getCenter(), false);
    }

    /**
     * The circle is neither kept nor drawn, unlike the Daum map, which shows it until it is
     * removed.
     */
    public void addCircle(MapCircle circle) {
        invalidate();
    }

    public void removeAllCircles() {
        invalidate();
    }

    public void addPOIItem(MapPOIItem item) {
        poiItems.add(item);
        invalidate();
    }

    public void removeAllPOIItems() {
        poiItems.clear();
        invalidate();
    }

    public MapPOIItem[] getPOIItems() {
        return poiItems.toArray(new MapPOIItem[0]);
    }
}
