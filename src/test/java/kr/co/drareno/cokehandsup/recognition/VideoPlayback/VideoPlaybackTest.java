/*
 * Drives the torch run across VideoPlayback and MapActivity under Robolectric. Clips advance only
 * when the main looper is idled, locations are pushed through the fused location API, and
 * MapActivity is started from the intents that VideoPlayback sends. The map's confirm intent is
 * then fed back to the same VideoPlayback controller through newIntent. The static helpers are
 * shared with VideoFilterActivityTest. Every controller built through start is kept in started, so
 * tearDown can destroy whatever a test left alive. Positions are LAT and LNG plus multiples of
 * METRE, so the asserted distances read in whole metres.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.drareno.cokehandsup.MapActivity;
import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.customview.Custom2Dialog;

/** Job 11: the torch run, from the portal's launch through the map and the fed locations to the points and the share. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    static final double LAT = 37.5665, LNG = 126.9780, METRE = 1 / 110988.0; // a metre north, in degrees, at this latitude
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are kept because the tests pause, stop and restart activities across the map
     * round trip, and some are still alive when a test ends.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private String memSeq;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on for every test; the GPS-off test switches GPS off again afterwards
        // to get the settings dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        memSeq = TestBackend.addMember("torch" + System.nanoTime(), 0);
        Settings.putString(app, "mem_seq", memSeq);
    }

    @After
    public void tearDown() {
        // Only activities not yet destroyed are torn down, since the run test destroys the first
        // map itself.
        for (ActivityController<?> c : started)
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /** The portal's intent (btn_apply_torch_bearer), with today's torch point still to take. */
    ActivityController<VideoPlayback> launch(int todayCount) {
        // A negative todayCount leaves the extra out, and the no-points test uses this for a torch
        // point already taken today.
        Intent intent = new Intent(app, VideoPlayback.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (todayCount >= 0) intent.putExtra("cokehandsup.extra.today_cnt", todayCount);
        ActivityController<VideoPlayback> c = start(VideoPlayback.class, intent);
        surfaceAppears(c.get());
        return c;
    }

    /** The GL thread's first calls once the GL view's surface exists: the six clips load. */
    static void surfaceAppears(VideoPlayback activity) {
        // In this activity the renderer field is named mRenderer, whereas VideoFilterActivity uses
        // renderer. The idle runs what the surface calls queued on the main looper.
        VideoPlaybackRenderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        shadowOf(getMainLooper()).idle();
    }

    static void fix(double lat, double lng) {
        // Each call builds a fused-provider Location with only latitude and longitude set and
        // delivers it as one location update.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationServices.FusedLocationApi.deliverLocation(location);
    }

    static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int visibility(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MapPOIItem marker(MapActivity map, int tag) {
        // The MapView is the first child of the map_view container. The tests compare tag 0 with
        // the start and tag 1 with the runner. The method returns null when no marker carries the
        // tag.
        MapView view = (MapView) ((ViewGroup) map.findViewById(R.id.map_view)).getChildAt(0);
        for (MapPOIItem item : view.getPOIItems())
            if (item.getTag() == tag) return item;
        return null;
    }

    static double lat(MapPOIItem item) {
        return item.getMapPoint().getMapPointGeoCoord().latitude;
    }

    /** Distance choice and the torch prompt, each shown once its clip has played; the tap on the torch opens the map. */
    static Intent toTheStart(VideoPlayback vp, int distanceButton) {
        // The distance choice is still hidden at 500 ms and shown by 5500 ms; after the confirm,
        // the torch prompt is hidden at 7000 ms and shown by 8000 ms. These waits must move if the
        // clip timing changes.
        idle(500);
        assertEquals(View.GONE, visibility(vp, R.id.ll_select));
        idle(5000);
        assertEquals(View.VISIBLE, visibility(vp, R.id.ll_select));
        vp.findViewById(distanceButton).performClick();
        vp.findViewById(R.id.tv_confirm).performClick();
        idle(7000);
        assertEquals(View.GONE, visibility(vp, R.id.ll_touch_torch));
        idle(1000);
        assertEquals(View.VISIBLE, visibility(vp, R.id.ll_touch_torch));

        // A fix is delivered before the torch tap, so the map intent carries LAT as its start,
        // which the run test asserts.
        fix(LAT, LNG);
        ((ViewGroup) vp.findViewById(R.id.camera_preview)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, visibility(vp, R.id.rl_running));
        return shadowOf(vp).getNextStartedActivity();
    }

    /** The requests of one kind that a member sent. */
    static List<Map<String, String>> mine(String memSeq, String svc) {
        // Requests from every member reach TestBackend, so only those whose mem_seq matches are
        // kept, in the order requests returns them; get(0) in the tests is the first match.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : TestBackend.requests(svc))
            if (memSeq.equals(r.get("mem_seq"))) found.add(r);
        return found;
    }

    @Test
    public void runFromTheDistanceChoiceThroughTheMapToThePointsAndTheShare() {
        ActivityController<VideoPlayback> vpc = launch(0);
        VideoPlayback vp = vpc.get();
        Intent toMap = toTheStart(vp, R.id.btn_100m);
        assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());
        assertEquals(100, toMap.getIntExtra("cokehandsup.extra.distance", 0));
        assertEquals(LAT, toMap.getDoubleExtra("cokehandsup.extra.slatitude", 0), 1e-9);

        // the map at the start point; two taps move the shown start 50 m, then 100 m south of the real one
        vpc.pause().stop();
        ActivityController<MapActivity> mapc = start(MapActivity.class, toMap);
        MapActivity map = mapc.get();
        // The guide string carries the chosen 100 m distance.
        assertEquals("100m를 달려 주세요.", text(map, R.id.tv_map_guide));
        assertEquals(LAT, lat(marker(map, 0)), 1e-9);
        // Only the last tap counts: the start marker ends 100 METRE south of LAT, not 150.
        map.onMapViewSingleTapped(null, MapPoint.mapPointWithGeoCoord(LAT - 50 * METRE, LNG));
        map.onMapViewSingleTapped(null, MapPoint.mapPointWithGeoCoord(LAT - 100 * METRE, LNG));
        assertEquals(LAT - 100 * METRE, lat(marker(map, 0)), 1e-9);
        // Confirming sends VideoPlayback an intent that carries the offset between the shown start
        // and the real start, as the refresh test's dlatitude and dlongitude extras show.
        map.findViewById(R.id.ll_confirm).performClick();
        Intent back = shadowOf(map).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), back.getComponent().getClassName());

        // singleTask: the running instance comes back with the intent; the map above it closes
        mapc.pause().stop().destroy();
        vpc.newIntent(back).restart().resume();
        // After restart and resume the surface calls are replayed, just as on the first launch.
        surfaceAppears(vp);
        vp.findViewById(R.id.iv_map).performClick();
        Intent toMap2 = shadowOf(vp).getNextStartedActivity();
        // The default passed is true, so reading false proves that this second map open is not
        // treated as the first.
        assertFalse(toMap2.getBooleanExtra("cokehandsup.extra.init", true));
        vpc.pause().stop();
        map = start(MapActivity.class, toMap2).get();
        assertEquals(LAT - 100 * METRE, lat(marker(map, 0)), 1e-9);
        // On a later open the refresh button is hidden, so the start can no longer be reset.
        assertEquals(View.GONE, visibility(map, R.id.btn_map_refresh_location));

        // running north in 3 m steps: the marker follows, shifted like the start, until the distance
        int step = 0;
        // Each step moves 3.01 m north. 33 steps reach 99.33 m and 34 steps reach 102.34 m, so the
        // run completes on step 34 and the map finishes, which the assert after the loop pins. The
        // limit of 40 only stops a run that never completes.
        while (!map.isFinishing() && step < 40) {
            step++;
            fix(LAT + step * 3.01 * METRE, LNG);
            if (step == 10) {
                // At step 10 the runner is 30.1 m north, shown as 30m, and its marker is drawn 100
                // m south of that, the same shift the start was given.
                assertEquals("30m / 100m", text(vp, R.id.v_status));
                assertEquals(LAT + 30.1 * METRE - 100 * METRE, lat(marker(map, 1)), 1e-9);
            }
        }
        assertEquals(34, step);
        // The status is capped at the chosen distance, so it reads 100m rather than 102m.
        assertEquals("100m / 100m", text(vp, R.id.v_status));

        // Completion opens a Custom2Dialog and registers the point with code 2-100, which takes
        // the balance from 0 to 100.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof Custom2Dialog);
        assertEquals("2-100", mine(memSeq, "regPoint").get(0).get("point_cd"));
        assertEquals(100, TestBackend.point(memSeq));
        Custom2Dialog dialog = (Custom2Dialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.run_complete_point, 100), ((TextView) dialog.findViewById(R.id.tv_run_point)).getText().toString());
        // Confirming the dialog hides the running layout, and 5000 ms later the completion layout
        // is shown.
        dialog.findViewById(R.id.btn_run_confirm).performClick();
        assertEquals(View.GONE, visibility(vp, R.id.rl_running));
        idle(5000);
        assertEquals(View.VISIBLE, visibility(vp, R.id.ll_complete));

        vp.findViewById(R.id.ll_do_next).performClick();
        idle(8000);
        // After ll_do_next, the ll_regrets layout with the share buttons is shown within 8000 ms.
        assertEquals(View.VISIBLE, visibility(vp, R.id.ll_regrets));
        vp.findViewById(R.id.btn_share_kakao).performClick();
        TestBackend.await(() -> !mine(memSeq, "shareSnsKakao").isEmpty());
        // This share is sent with volunteer set to N.
        assertEquals("N", mine(memSeq, "shareSnsKakao").get(0).get("volunteer"));
    }

    @Test
    public void distanceCountsSteadyStepsAndSettledJumpsFromTheStartAndNeverShrinks() throws InterruptedException {
        ActivityController<VideoPlayback> vpc = launch(0);
        VideoPlayback vp = vpc.get();
        toTheStart(vp, R.id.btn_100m);
        fix(LAT + 3 * METRE, LNG);
        assertEquals("0m / 100m", text(vp, R.id.v_status)); // no counting before the map's start is confirmed
        // An intent without offset extras is delivered as the map's return, and counting starts
        // from here.
        vpc.newIntent(new Intent(app, VideoPlayback.class));
        Thread.sleep(50); // a settled jump counts only up to 3 m per millisecond since tracking began (wall clock)

        // With 50 ms elapsed, the clock allows up to 150 m, so the 17 m jump below is not clipped;
        // this first 3 m step from the start counts at once.
        fix(LAT + 3 * METRE, LNG);
        assertEquals("3m / 100m", text(vp, R.id.v_status));
        fix(LAT + 20 * METRE, LNG); // a jump alone is not counted
        fix(LAT + 21 * METRE, LNG);
        assertEquals("3m / 100m", text(vp, R.id.v_status));
        fix(LAT + 22 * METRE, LNG); // three fixes close together: the receiver has settled there
        // The total becomes 20m, the distance of the group's first fix, not of the third fix at 22
        // m.
        assertEquals("20m / 100m", text(vp, R.id.v_status));
        fix(LAT + 18.5 * METRE, LNG); // back toward the start
        // 18.5 m is nearer the start than 20 m, and the total does not shrink.
        assertEquals("20m / 100m", text(vp, R.id.v_status));
        fix(LAT + 21.5 * METRE, LNG);
        // The total becomes 21m, the new fix's 21.5 m from the start in whole metres, not 20 plus
        // the 3 m step.
        assertEquals("21m / 100m", text(vp, R.id.v_status));
    }

    @Test
    public void refreshingTheStartOnTheMapDropsTheOffsetFromTheRealStart() {
        ActivityController<VideoPlayback> vpc = launch(0);
        VideoPlayback vp = vpc.get();
        MapActivity map = start(MapActivity.class, toTheStart(vp, R.id.btn_50m)).get();
        // The tap moves the shown start away from the real one, so there is an offset for the
        // refresh to drop.
        map.onMapViewSingleTapped(null, MapPoint.mapPointWithGeoCoord(LAT - 0.001, LNG - 0.002));

        map.findViewById(R.id.btn_map_refresh_location).performClick();
        shadowOf(getMainLooper()).idle();
        fix(LAT + 0.003, LNG + 0.004); // the first fix after the refresh becomes the start
        shadowOf(getMainLooper()).idle();
        assertEquals(LAT + 0.003, lat(marker(map, 0)), 1e-9);
        map.findViewById(R.id.ll_confirm).performClick();
        Intent back = shadowOf(map).getNextStartedActivity();
        // Both offsets come back as 0, and the default of -1 shows that the extras are really
        // present.
        assertEquals(0, back.getDoubleExtra("cokehandsup.extra.dlatitude", -1), 0);
        assertEquals(0, back.getDoubleExtra("cokehandsup.extra.dlongitude", -1), 0);
        vpc.newIntent(back);
        vp.findViewById(R.id.iv_map).performClick();
        // The next map open starts from the refreshed start, not from LAT.
        assertEquals(LAT + 0.003, shadowOf(vp).getNextStartedActivity().getDoubleExtra("cokehandsup.extra.slatitude", 0), 1e-9);
    }

    @Test
    public void withTodaysTorchPointTakenTheRunEndsWithoutPoints() {
        VideoPlayback vp = launch(-1).get(); // the portal sends no count: taken
        toTheStart(vp, R.id.btn_50m);
        // completeRun is called directly, without the location steps, because only the dialog text
        // and the absence of regPoint are checked.
        vp.completeRun();
        Custom2Dialog dialog = (Custom2Dialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.run_complete_no_point), ((TextView) dialog.findViewById(R.id.tv_run_point)).getText().toString());
        assertTrue(mine(memSeq, "regPoint").isEmpty());
    }

    @Test
    public void withGpsOffAndItsDialogCancelledAFocusLossAndBackLeaveTheScreen() {
        // GPS is switched off after setUp enabled it, so the activity shows its GPS settings
        // dialog when it starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        VideoPlayback vp = start(VideoPlayback.class, new Intent(app, VideoPlayback.class)).get();
        ShadowDialog.getLatestDialog().onBackPressed(); // the GPS settings dialog
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        // Even after the cancelled dialog and the focus loss, back still finishes the screen.
        vp.onBackPressed();
        assertTrue(vp.isFinishing());
    }

    @Test
    public void withoutLocationPermissionTheRunAsksBeforeStarting() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        VideoPlayback vp = start(VideoPlayback.class, new Intent(app, VideoPlayback.class)).get();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With location denied, the activity first shows an AlertDialog with perm_loc1, and its
        // positive button leads to the request whose first permission is ACCESS_FINE_LOCATION.
        assertEquals(app.getString(R.string.perm_loc1), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(vp).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one for each requested permission.
        vp.onRequestPermissionsResult(shadowOf(vp).getLastRequestedPermission().requestCode,
                shadowOf(vp).getLastRequestedPermission().requestedPermissions, new int[] { 0, 0 });
        shadowOf(getMainLooper()).idle();
        surfaceAppears(vp);
        // 5500 ms matches toTheStart's 500 plus 5000 ms before the distance choice is shown.
        idle(5500);
        assertEquals(View.VISIBLE, visibility(vp, R.id.ll_select));
    }
}
