/*
 * Tests LogoScanActivity and provides helpers that ImageTargetsTest also uses. setUp registers a
 * unique member, copies the scan files into dir via LogoFilter2ActivityTest.firstOpenCopy, and
 * grants camera and storage. cameraSees finds the ApplicationGLView and drives its renderer by
 * hand: surface, then target, then frame, as a device's GL thread would. The tests check which
 * activity opens, the regPoint requests, the reserve record kept when registration fails, and the
 * error dialogs when scan files are missing.
 */
package kr.co.drareno.cokehandsup.recognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Map;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.LogoFilter2Activity;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.LogoFilter2ActivityTest;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;

@RunWith(RobolectricTestRunner.class)
public class LogoScanActivityTest {
    String memSeq, dir;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        memSeq = TestBackend.addMember("logo" + System.nanoTime(), 0);
        Settings.putString(app, "mem_seq", memSeq);
        dir = LogoFilter2ActivityTest.firstOpenCopy(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        CameraDevice.showTarget(null);
        // One test points requestUrl at a failing address; restoring it here keeps later tests on
        // the normal endpoint even if that test stops midway.
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/request");
    }

    /**
     * Depth-first search of the view tree that returns the first ApplicationGLView, or null. The
     * instanceof check in the loop condition stops at leaf views.
     */
    static ApplicationGLView glView(View view) {
        if (view instanceof ApplicationGLView) return (ApplicationGLView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ApplicationGLView found = glView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The camera is held over a target while the GL thread draws: its surface appears, then it
     * draws a frame, as GLSurfaceView's thread does on a device.
     */
    public static void cameraSees(Activity activity, String target) {
        // Idle first so the activity's posted setup has run and the GL view is in the window.
        shadowOf(getMainLooper()).idle();
        ApplicationGLView view = glView(activity.getWindow().getDecorView());
        // mRenderer is GLSurfaceView's private field, so it is read by reflection.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        CameraDevice.showTarget(target);
        // Main-looper work due within 40 ms runs between showing the target and drawing the frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        renderer.onDrawFrame(null);
    }

    /** What MainActivity's pco_android.clickBtnLogoScan starts. */
    static ActivityController<LogoScanActivity> scan() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogoScanActivity.class);
        intent.addFlags(0x00020000);
        intent.putExtra("cokehandsup.extra.today_cnt", 0);
        intent.putExtra("cokehandsup.extra.point", "0");
        return Robolectric.buildActivity(LogoScanActivity.class, intent).setup();
    }

    static Intent opened(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Polls until an activity has been started for result, then takes that intent; a later
        // call waits for the next one.
        TestBackend.await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void logoShownToTheScanRegistersL0000AndOpensItsFilter() {
        LogoScanActivity activity = scan().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_guide_view).getVisibility());
        cameraSees(activity, "cocacola");

        Intent filter = opened(activity);
        assertEquals(LogoFilter2Activity.class.getName(), filter.getComponent().getClassName());
        // The logo registers with point_cd L0000 and its name as reserve, and the 20 points
        // granted go to the filter.
        assertEquals("L0000", LogoFilter2ActivityTest.last("regPoint", memSeq).get("point_cd"));
        assertEquals("cocacola", LogoFilter2ActivityTest.last("regPoint", memSeq).get("reserve"));
        assertEquals(20, filter.getIntExtra("cokehandsup.extra.point", 0));
        assertEquals("cocacola", filter.getStringExtra("cokehandsup.extra.scanned"));
        // Video paths are dir joined with the file names the logo's entry gives.
        assertEquals(dir + "/cocacola.mp4", filter.getStringExtra("cokehandsup.extra.video_file_path"));
        assertEquals(dir + "/cocacola_selfie.mp4", filter.getStringExtra("cokehandsup.extra.video_file_selfie_path"));
    }

    @Test
    public void tansanEventLogoOpensThePhotoCameraWithoutPointsOnceTheScanResumes() {
        ActivityController<LogoScanActivity> scan = scan();
        LogoScanActivity activity = scan.get();
        // While paused, frames drawn now must start nothing, as the assertNull message states.
        scan.pause();
        cameraSees(activity, "the_tansan_event_remon");
        shadowOf(getMainLooper()).idle();
        assertNull("a paused scan gets no camera frames", shadowOf(activity).peekNextStartedActivityForResult());
        scan.resume();
        cameraSees(activity, "the_tansan_event_remon");

        Intent camera = opened(activity);
        assertEquals(TheTansanActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("the_tansan_event_remon", camera.getStringExtra("scan_logoname"));
        // Tansan logos register no points, so this member has no regPoint at all.
        assertEquals(null, LogoFilter2ActivityTest.last("regPoint", memSeq));
    }

    @Test
    public void withoutItsDatasetTheScanShowsTheInitErrorAndCloses() {
        // Removing the dataset file makes initialisation fail before any frame is drawn.
        new File(dir, "slate_s1.xml").delete();
        LogoScanActivity activity = scan().get();
        shadowOf(getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to load tracker data.", shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameWithoutEntryFallsBackToItsPrefixAndFailedPointIsReserved() {
        // the server answers this address with HTTP 404: every regPoint fails
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/gone");
        LogoScanActivity activity = scan().get();
        cameraSees(activity, "fanta_2");
        TestBackend.await(() -> LogoFilter2ActivityTest.shownDialog() != null);

        assertEquals(activity.getString(R.string.comm_err_for_point), LogoFilter2ActivityTest.okDialog());
        int tries = 0;
        for (Map<String, String> r : TestBackend.requests("regPoint"))
            if (memSeq.equals(r.get("mem_seq")) && "fanta_2".equals(r.get("reserve"))) tries++;
        // The scan gives up after RETRY_MAX regPoint attempts for this logo.
        assertEquals(Client.RETRY_MAX, tries);
        // The failed registration is kept in saving_point as one ";"-terminated record, in the
        // colon-joined form with today's date.
        assertEquals("10007:" + Utils.getTodayDate(activity) + ":10^fanta_2;", Settings.getString(activity, "saving_point"));

        // "fanta_2" has no entry: "fanta" names one video and a choice of selfies for it
        Intent filter = opened(activity);
        // After a failed registration the filter receives -1 points.
        assertEquals(-1, filter.getIntExtra("cokehandsup.extra.point", 0));
        assertEquals(dir + "/fanta_X.mp4", filter.getStringExtra("cokehandsup.extra.video_file_path"));
        // "fanta" offers two selfies, and either may be chosen, hence the pattern.
        assertTrue(filter.getStringExtra("cokehandsup.extra.video_file_selfie_path").matches(dir + "/fanta_selfie[12]\\.mp4"));
    }

    @Test
    public void logoWithoutEntryIsPassedOverAndTheScanGoesOn() throws Exception {
        // logo data that names neither "fanta_2" nor "fanta"
        try (FileWriter out = new FileWriter(new File(dir, "logoscan.plist"))) {
            out.write("<plist version=\"1.0\"><dict><key>cocacola</key><string>cocacola.mp4</string>"
                    + "<key>cocacola_selfie</key><string>cocacola_selfie.mp4</string></dict></plist>");
        }
        LogoScanActivity activity = scan().get();
        cameraSees(activity, "fanta_2");
        shadowOf(getMainLooper()).idle();
        // The unknown logo starts nothing and registers nothing, yet the scan keeps running: the
        // next logo still opens its filter.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertNull(LogoFilter2ActivityTest.last("regPoint", memSeq));

        cameraSees(activity, "cocacola");
        assertEquals(dir + "/cocacola.mp4", opened(activity).getStringExtra("cokehandsup.extra.video_file_path"));
    }

    @Test
    public void withoutItsLogoDataTheScanShowsTheInitErrorAndCloses() {
        // Unlike a missing dataset, a missing logoscan.plist shows its error only once a logo is
        // seen, and the message names the file.
        new File(dir, "logoscan.plist").delete();
        LogoScanActivity activity = scan().get();
        cameraSees(activity, "cocacola");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains("logoscan.plist"));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeWhileTheCameraPermissionIsAskedThenRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<LogoScanActivity> scan = scan();
        LogoScanActivity activity = scan.get();
        scan.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.onRequestPermissionsResult(1004, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        scan.configurationChange(new Configuration(activity.getResources().getConfiguration()));

        // Here the refusal text covers camera or storage, unlike ImageTargets, which asks for the
        // camera only.
        assertEquals(activity.getString(R.string.perm_fail_camera_or_storage), LogoFilter2ActivityTest.okDialog());
        assertTrue(activity.isFinishing());
    }
}
