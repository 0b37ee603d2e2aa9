/*
 * Checks ImageTargets by opening it with scan extras and letting LogoScanActivityTest.cameraSees
 * show it a target. The tests cover a first scan that opens ScanCompleteActivity, a repeat scan
 * that shows a popup, and bear mode, which enters an event on the backend. They also cover a
 * refused camera permission across configuration changes. setUp registers a uniquely named member
 * and grants the camera, and clearCamera removes the shown target after each test.
 */
package kr.co.drareno.cokehandsup.recognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.ScanCompleteActivity;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.LogoFilter2ActivityTest;

@RunWith(RobolectricTestRunner.class)
public class ImageTargetsTest {
    String memSeq;

    @Before
    public void setUp() {
        // nanoTime makes each member name unique, so requests left by earlier tests never match
        // this memSeq.
        memSeq = TestBackend.addMember("image" + System.nanoTime(), 0);
        Settings.putString(RuntimeEnvironment.getApplication(), "mem_seq", memSeq);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void clearCamera() {
        // Resets the target set through the static CameraDevice.showTarget, so the next test
        // starts with none in view.
        CameraDevice.showTarget(null);
    }

    /**
     * todayCount becomes today_cnt and the point extra is always "120". A null bearMessage leaves
     * the message extra out, while "" still sets it and turns on bear mode.
     */
    static ImageTargets open(int todayCount, String bearMessage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageTargets.class);
        intent.putExtra("cokehandsup.extra.today_cnt", todayCount);
        intent.putExtra("cokehandsup.extra.point", "120");
        if (bearMessage != null) intent.putExtra("cokehandsup.extra.message", bearMessage);
        return Robolectric.buildActivity(ImageTargets.class, intent).setup().get();
    }

    @Test
    public void campaignImageFoundOpensScanCompleteWithThePoints() {
        ImageTargets activity = open(0, null);
        LogoScanActivityTest.cameraSees(activity, "pco2018_poster");
        // Idling lets the activity's posted reaction to the found target run before the checks.
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
        Intent complete = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanCompleteActivity.class.getName(), complete.getComponent().getClassName());
        // The point extra passes unchanged to ScanCompleteActivity.
        assertEquals("120", complete.getStringExtra("cokehandsup.extra.point"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageAlreadyScannedTodayShowsThePopupAndBearEntersItsEvent() {
        // A today count of 1 makes the scan show the popup with the points instead of opening
        // ScanCompleteActivity.
        ImageTargets again = open(1, null);
        LogoScanActivityTest.cameraSees(again, "pco2018_can");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_popup).getVisibility());
        assertEquals("120", ((TextView) again.findViewById(R.id.tv_point)).getText().toString());
        again.findViewById(R.id.btn_popup_ok).performClick();
        assertTrue(again.isFinishing());

        // bear mode looks for the targets of polabear.xml and enters event "1"
        final ImageTargets bear = open(2, "");
        LogoScanActivityTest.cameraSees(bear, "polabear");
        // The bear entry waits on a backend request, so this polls for the win popup rather than
        // idling once.
        TestBackend.await(() -> bear.findViewById(R.id.rl_bear_win_popup).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bear.findViewById(R.id.rl_bear_toast).getVisibility());
        assertEquals("1", LogoFilter2ActivityTest.last("enterItem", memSeq).get("event_id"));

        // No dialog is left showing after the bear win.
        assertEquals(null, LogoFilter2ActivityTest.shownDialog());
    }

    @Test
    public void configurationChangeWhileTheCameraPermissionIsAskedThenRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<ImageTargets> scan = Robolectric.buildActivity(ImageTargets.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageTargets.class)).setup();
        ImageTargets activity = scan.get();
        // The first change comes while the permission request is pending, the denial follows, and
        // then a second change. The refusal dialog must still be there after the recreation.
        scan.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.onRequestPermissionsResult(1004, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        scan.configurationChange(new Configuration(activity.getResources().getConfiguration()));

        assertEquals(activity.getString(R.string.perm_fail_camera), LogoFilter2ActivityTest.okDialog());
        assertTrue(activity.isFinishing());
    }
}
