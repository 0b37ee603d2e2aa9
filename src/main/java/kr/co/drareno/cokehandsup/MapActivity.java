/*
 * Lets the user see or pick a start point on a map, then watches location updates against a radius
 * around it. Intent extras give the start and current coordinates plus an offset, and the offset
 * is subtracted so the map shows adjusted points. drawLocations redraws the circle and markers
 * when the map view is ready, after a tap in setup mode, and after a refresh reply. Outside setup
 * mode, LocEvent posts move the current marker and close the screen once the reported distance
 * reaches the radius. Resume and pause start location and delay its stop through broadcasts and an
 * alarm.
 */
package kr.co.drareno.cokehandsup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.event.LocEvent;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayback;

import net.daum.mf.map.api.CameraUpdateFactory;
import net.daum.mf.map.api.MapCircle;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPointBounds;
import net.daum.mf.map.api.MapView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MapActivity extends BaseActivity implements View.OnClickListener, MapView.CurrentLocationEventListener, MapView.MapViewEventListener {
    /**
     * This is the action of the reply to a refresh request, and refreshReceiver listens for it
     * only while a request is pending.
     */
    public static final String ACTION_REFRESH_LOCATION = "MapActivity.action.refresh_location";

    private MapView mapView;
    private double startLatitude, startLongitude;
    private double currentLatitude, currentLongitude;
    /**
     * This is the radius of the drawn circle, and onEvent finishes the screen when the reported
     * distance reaches it or goes past it.
     */
    private int distance;
    /**
     * Holds the real coordinate minus the shown one. It is zero when the extras are absent and is
     * reset to zero by a refresh reply.
     */
    double latOffset;
    double lngOffset;
    private MapPoint startPoint;
    private MapPoint currentPoint;
    TextView guideText;
    /**
     * True means setup mode, where taps move the start point and location events only record the
     * position. It turns false only when the init extra is false.
     */
    boolean isInit = true;
    private MapPOIItem currentMarker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Bundle bundle = new Bundle();
        bundle.putString("item_name", "Map");
        Utils.setAnalyticsEvent(this, "activity_map", bundle);

        Intent intent = getIntent();
        latOffset = intent.getDoubleExtra("cokehandsup.extra.dlatitude", 0d);
        lngOffset = intent.getDoubleExtra("cokehandsup.extra.dlongitude", 0d);
        distance = intent.getIntExtra("cokehandsup.extra.distance", 0);

        startLatitude = intent.getDoubleExtra("cokehandsup.extra.slatitude", 0);
        startLongitude = intent.getDoubleExtra("cokehandsup.extra.slongitude", 0);
        currentLatitude = intent.getDoubleExtra("cokehandsup.extra.llatitude", 0);
        currentLongitude = intent.getDoubleExtra("cokehandsup.extra.llongitude", 0);
        Utils.Log("MapActivity, onCreate, lat:" + startLatitude + ", lon:" + startLongitude);

        // This must run after all four coordinates are read, because it shifts start and current
        // together.
        subtractOffsets();

        // This local, not the field, picks the guide text below; the field is set from the same
        // extra further down.
        boolean isInit = intent.getBooleanExtra("cokehandsup.extra.init", true);

        mapView = new MapView(this);
        mapView.setDaumMapApiKey("YOUR_DAUM_MAP_API_KEY");
        // The first drawLocations call comes from onMapViewInitialized once this view reports it
        // is ready.
        mapView.setMapViewEventListener(this);
        mapView.setCurrentLocationEventListener(this);

        ViewGroup mapViewContainer = findViewById(R.id.map_view);
        mapViewContainer.addView(mapView);


        guideText =  findViewById(R.id.txt_map_guide3);
        if(isInit) {
            // "###" 과 "@@@" 자리에 아이콘 이미지를 넣는다
            ImageSpan img1 = new ImageSpan(this, R.drawable.start_marker_big);
            ImageSpan img2 = new ImageSpan(this, R.drawable.btn_map_refresh_loc_xxx);
            String str1 = getString(R.string.map_guide3);
            SpannableString spannableString1 = new SpannableString(str1);
            // The map_guide3 string must contain both markers, because indexOf gives -1 for a
            // missing one and setSpan rejects that range.
            spannableString1.setSpan(img1, str1.indexOf("###"), str1.indexOf("###") + 3, 0);
            spannableString1.setSpan(img2, str1.indexOf("@@@"), str1.indexOf("@@@") + 3, 0);
            guideText.setText(spannableString1);
        }else{
            guideText.setText(R.string.map_guide3_running);
        }

        findViewById(R.id.ll_confirm).setOnClickListener(this);
        findViewById(R.id.btn_map_refresh_location).setOnClickListener(this);
        findViewById(R.id.btn_map_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_map_zoomout).setOnClickListener(this);

        // The radius is passed as a String, so the first placeholder in map_guide1 must accept
        // text, such as %s.
        String str = String.format(getString(R.string.map_guide1), Integer.toString(distance));
        TextView distText = findViewById(R.id.tv_map_guide);
        distText.setText(str);

        boolean init = intent.getBooleanExtra("cokehandsup.extra.init", true);
        // Outside setup mode the start is fixed, so the refresh button is hidden.
        if(!init){
            this.isInit = false;
            findViewById(R.id.btn_map_refresh_location).setVisibility(View.GONE);
        }
    }

    // 시작/현재 좌표에서 오프셋을 뺀다
    void subtractOffsets(){
        // Both zero means the extras gave no offset, and the coordinates are kept as read.
        if(latOffset == 0 && lngOffset == 0) {
            return;
        }
        // Example: a start latitude of 37.50 with an offset of 0.01 is shown at 37.49.
        this.startLatitude = this.startLatitude - latOffset;
        this.currentLatitude = this.currentLatitude - latOffset;

        this.startLongitude = this.startLongitude - lngOffset;
        this.currentLongitude = this.currentLongitude - lngOffset;
    }

    @Override
    protected void onDestroy() {
        Utils.Log("MapActivity, onDestroy");
        super.onDestroy();
        this.mapView.setShowCurrentLocationMarker(false);
        this.mapView.removeAllCircles();
        this.mapView.removeAllPOIItems();
        // A refresh still waiting for its reply leaves its receiver registered.
        try { unregisterReceiver(refreshReceiver); } catch (IllegalArgumentException e) {}
    }

    @Override
    protected void onStart() {
        Utils.Log("MapActivity, onStart");
        super.onStart();
        // The activity is registered only between onStart and onStop, so LocEvents posted while it
        // is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        Utils.Log("MapActivity, onStop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        Utils.Log("MapActivity, onResume");
        super.onResume();
        // Cancels a stop scheduled by onPause, so a pause shorter than the alarm delay never stops
        // location, then asks for location to start.
        Utils.unsetAlarmWithAction(this, "VideoPlayback.action.stop_location");
        Intent intent = new Intent("VideoPlayback.action.start_location");
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        Utils.Log("MapActivity, onPause");
        super.onPause();

        // The stop is delayed by 3000 rather than sent now, so onResume can still cancel it.
        Utils.setAlarmWithAction(this, "VideoPlayback.action.stop_location", 3000L);
    }


    /**
     * The back key is ignored, and the activity finishes itself only in onEvent.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_confirm:
                Intent intent = new Intent(this, VideoPlayback.class);
                // Passes the offsets as they stand after any taps or refresh.
                intent.putExtra("cokehandsup.extra.dlatitude", latOffset);
                intent.putExtra("cokehandsup.extra.dlongitude", lngOffset);
                startActivity(intent);

                findViewById(R.id.btn_map_refresh_location).setVisibility(View.GONE);
                break;
            case R.id.btn_map_refresh_location:
                showProgress();
                // The receiver is registered for each request and unregisters itself on the reply,
                // so each tap starts one round trip.
                IntentFilter intentFilter = new IntentFilter(ACTION_REFRESH_LOCATION);
                registerReceiver(refreshReceiver, intentFilter);

                // The request goes out as a broadcast. The reply comes back as
                // ACTION_REFRESH_LOCATION with slatitude and slongitude extras.
                Intent intentR = new Intent("VideoPlayback.action.refresh_location");
                sendBroadcast(intentR);

                break;
            case R.id.btn_map_zoomin:
                // Zoom-in lowers the map's zoom level number, and zoom-out raises it.
                mapView.setZoomLevel(mapView.getZoomLevel() - 1, true);
                break;
            case R.id.btn_map_zoomout:
                mapView.setZoomLevel(mapView.getZoomLevel() + 1, true);
                break;
        }
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_REFRESH_LOCATION)){
                // Unregistering first means later replies are not handled for this request, and
                // the progress indicator is hidden at the same time.
                unregisterReceiver(refreshReceiver);
                hideProgress();

                // The fresh fix becomes both start and current, and the offsets go to zero, so
                // shown and real points coincide.
                startLatitude = currentLatitude = intent.getDoubleExtra("cokehandsup.extra.slatitude", 0);
                startLongitude = currentLongitude = intent.getDoubleExtra("cokehandsup.extra.slongitude", 0);
                lngOffset = latOffset = 0;
                // The old circle and markers are removed before drawLocations adds new ones;
                // otherwise they would pile up.
                mapView.removeAllPOIItems();
                mapView.removeAllCircles();
                drawLocations(startLatitude, startLongitude, currentLatitude, currentLongitude);
            }
        }
    };


    @Subscribe
    public void onEvent(LocEvent event){
        // The position is stored even in setup mode, where nothing else happens.
        this.currentLatitude = event.latitude;
        this.currentLongitude = event.longitude;

        if(isInit){
            return;
        }

        // Example: with a radius of 100, a reported distance of 100 or more finishes the screen,
        // while 99 only moves the marker.
        if(this.distance <= event.distance){
            finish();
        }else {
            // The raw fix is shifted by the offset like the start point, so both are in shown
            // coordinates.
            this.currentLatitude = this.currentLatitude - latOffset;
            this.currentLongitude = this.currentLongitude - lngOffset;

            // EventBus delivers on the posting thread by default, so the map changes are moved to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When current equals start exactly, the marker is left unchanged.
                    if (startLatitude != currentLatitude || startLongitude != currentLongitude) {
                        currentPoint = MapPoint.mapPointWithGeoCoord(currentLatitude, currentLongitude);

                        // The marker is created once and reused afterwards, with only its position
                        // updated.
                        if (currentMarker == null) {
                            currentMarker = new MapPOIItem();
                            currentMarker.setItemName("현재위치");
                            currentMarker.setTag(1);
                            currentMarker.setMapPoint(currentPoint);
                            currentMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                            currentMarker.setCustomImageResourceId(R.drawable.current_marker_big);
                            currentMarker.setCustomImageAutoscale(true);
                            currentMarker.setCustomImageAnchor(0.5f, 1.0f);
                            mapView.addPOIItem(currentMarker);
                        } else {
                            currentMarker.setMapPoint(currentPoint);
                        }
                    }
                }
            });
        }
    }

    void drawLocations(double slat, double slong, double clat, double clong){
        // Centers on the start first, and the camera move at the end then fits the whole circle.
        mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(slat, slong), false);
        mapView.setZoomLevel(-1, false);

        startPoint = MapPoint.mapPointWithGeoCoord(slat, slong);
        // The fill uses the stroke colour with alpha 34 instead of 255.
        MapCircle circle1 = new MapCircle(startPoint, // center
                distance, // radius
                Color.argb(255, 224, 5, 28), // strokeColor
                Color.argb(34, 224, 5, 28) // fillColor
        );
        // The tags are 1000 for the circle, 0 for the start marker and 1 for the current marker.
        circle1.setTag(1000);

        mapView.addCircle(circle1);

        MapPOIItem marker = new MapPOIItem();
        marker.setItemName("시작위치");
        marker.setTag(0);
        marker.setMapPoint(startPoint);
        marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);


        marker.setCustomImageResourceId(R.drawable.start_marker_big);
        marker.setCustomImageAutoscale(true);
        marker.setCustomImageAnchor(0.5f, 1.0f);
        marker.setShowDisclosureButtonOnCalloutBalloon(false);
        mapView.addPOIItem(marker);


        // Setup mode draws only the start marker, and the current marker appears once setup mode
        // is off.
        if(!isInit) {
            currentPoint = MapPoint.mapPointWithGeoCoord(clat, clong);
            if (currentMarker == null) {
                currentMarker = new MapPOIItem();
                currentMarker.setItemName("현재위치");
                currentMarker.setTag(1);
                currentMarker.setMapPoint(currentPoint);
                currentMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                currentMarker.setCustomImageResourceId(R.drawable.current_marker_big);
                currentMarker.setCustomImageAutoscale(true);
                currentMarker.setCustomImageAnchor(0.5f, 1.0f);
                currentMarker.setShowDisclosureButtonOnCalloutBalloon(false);
                mapView.addPOIItem(currentMarker);
            } else {
                currentMarker.setMapPoint(currentPoint);
            }
        }


        // Fits the camera to the circle's bounds with a padding of 50, so the whole radius is
        // visible whatever its size.
        MapPointBounds[] mapPointBounds = {circle1.getBound()};
        MapPointBounds mapPointBounds1 = new MapPointBounds(mapPointBounds);
        mapView.moveCamera(CameraUpdateFactory.newMapPointBounds(mapPointBounds1, 50));
    }

    @Override
    public void onMapViewInitialized(MapView mapView) {
        // The first drawing happens here, once the map view reports it is ready, using coordinates
        // already offset in onCreate.
        drawLocations(this.startLatitude, this.startLongitude, this.currentLatitude, this.currentLongitude);
    }

    @Override
    public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewZoomLevelChanged(MapView mapView, int i) {

    }

    @Override
    public void onMapViewSingleTapped(MapView mapView1, final MapPoint mapPoint) {
        // Taps move the start only in setup mode.
        if(!isInit){
            return;
        }

        double lati = mapPoint.getMapPointGeoCoord().latitude;
        double longi = mapPoint.getMapPointGeoCoord().longitude;

        // The shown start moves from startLatitude to the tapped point, so the offset grows by
        // their difference and stays the real start minus the shown one. Example: 37.50 - 37.49
        // adds 0.01.
        latOffset += startLatitude - lati;
        lngOffset += startLongitude - longi;

        // Current follows start, so in setup mode the two match after each tap.
        this.currentLatitude = this.startLatitude = lati;
        this.currentLongitude = this.startLongitude = longi;

        // Clears the map before redrawing, so only one circle and one start marker stay.
        mapView.removeAllPOIItems();
        mapView.removeAllCircles();

        drawLocations(this.startLatitude, this.startLongitude, this.currentLatitude, this.currentLongitude);
    }

    @Override
    public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragStarted(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragEnded(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onCurrentLocationUpdate(MapView mapView, MapPoint mapPoint, float v) {
        // This is only logged; marker positions come from LocEvent instead.
        MapPoint.GeoCoordinate mapPointGeoCoord = mapPoint.getMapPointGeoCoord();
        Utils.Log(String.format("MapView onCurrentLocationUpdate (%f,%f) accuracy (%f)", mapPointGeoCoord.latitude, mapPointGeoCoord.longitude, v));
    }

    @Override
    public void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float v) {
        Utils.Log("onCurrentLocationDeviceHeadingUpdate()");
    }

    @Override
    public void onCurrentLocationUpdateFailed(MapView mapView) {
        Utils.Log("onCurrentLocationUpdateFailed()");
    }

    @Override
    public void onCurrentLocationUpdateCancelled(MapView mapView) {
        Utils.Log("onCurrentLocationUpdateCancelled()");
    }
}
