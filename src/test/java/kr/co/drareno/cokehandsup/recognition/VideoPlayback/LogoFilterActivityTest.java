/*
 * Tests LogoFilterActivity, whose capture reads a frame from the GL renderer and composes the
 * photo in an AsyncTask. The test drives the renderer by hand on the test thread and holds
 * AsyncTasks on a paused executor. This lets an orientation change arrive between the shutter and
 * the composition. It then checks the preview, saving, KakaoTalk sharing through FileProvider, and
 * that a second capture replaces the first.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.TestBackend;

@RunWith(RobolectricTestRunner.class)
// the camera frame is copied into an RGB_565 bitmap, which only the native graphics support
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoFilterActivityTest {

    /** The GL thread draws the screen's video over the camera picture, the capture button is tapped, and the frame after it is drawn. */
    static void capture(LogoFilterActivity activity) {
        // The GLSurfaceView is the first child of video_preview; its renderer is read from
        // GLSurfaceView's mRenderer and called directly on the test thread.
        View glView = ((ViewGroup) activity.findViewById(R.id.video_preview)).getChildAt(0);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // A 320x470 surface sets the size of the frames the renderer draws.
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onDrawFrame(null);
        activity.findViewById(R.id.btn_capture).performClick();
        // 40 ms of main-looper time lets the tap's posted work run before the next frame is drawn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        renderer.onDrawFrame(null);
    }

    @Test
    public void arVideoOverCameraCapturedSavedAndShared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String dir = LogoFilter2ActivityTest.firstOpenCopy(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, LogoFilterActivity.class);
        intent.putExtra("cokehandsup.extra.point", 20);
        intent.putExtra("cokehandsup.extra.video_file_path", dir + "/cocacola.mp4");
        intent.putExtra("cokehandsup.extra.video_file_selfie_path", dir + "/cocacola_selfie.mp4");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PausedExecutorService composer = new PausedExecutorService();
        // Every AsyncTask now waits on composer until runAll, so composition happens only where
        // the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(composer);
        ActivityController<LogoFilterActivity> screen = Robolectric.buildActivity(LogoFilterActivity.class, intent).setup();
        final LogoFilterActivity activity = screen.get();
        // Idling runs the messages posted during setup, including the text checked next.
        shadowOf(getMainLooper()).idle();
        // The point message is formatted with the intent's 20 points, followed by the notice.
        assertEquals(String.format(activity.getString(R.string.logo_scan_get_point), 20) + "\n\n" + activity.getString(R.string.filter_logoscan_notice),
                ((TextView) activity.findViewById(R.id.tvMessageView)).getText().toString());

        // Opens the product scan page in SubWebActivity at the backend's camera_scan.html.
        activity.findViewById(R.id.btn_scan_product).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(TestBackend.url() + "/front/view/html/camera_scan.html", page.getStringExtra("cokehandsup.extra.url"));

        capture(activity);
        // the phone is turned to landscape while the photo is composed, and the camera goes on
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.81f, 0f, 0f}).build());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        // Runs the composition queued at capture, after the turn to landscape.
        composer.runAll();
        shadowOf(getMainLooper()).idle();
        final ImageView preview = activity.findViewById(R.id.ivCapturePreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The bottom area comes back with the preview, so its buttons can be tapped next.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_area).getVisibility());
        Bitmap composite = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // the camera's mid-grey picture shows where the video leaves it, upright as at the shutter
        assertEquals(0xFF848284, composite.getPixel(0, 0));
        assertEquals(640, composite.getHeight());

        activity.findViewById(R.id.btn_capture_save).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.snapshot_save_success), ((TextView) activity.findViewById(R.id.tvMessageView)).getText().toString());
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/CokePLAY").listFiles();
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved file has the same size as the composite shown in the preview.
        assertEquals(composite.getWidth(), file.getWidth());
        assertEquals(composite.getHeight(), file.getHeight());

        activity.findViewById(R.id.btn_capture_share).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_share_popup).getVisibility());
        LogoFilter2ActivityTest.installApp("com.kakao.talk");
        // FileProvider keeps the roots it read first, and every test has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity.findViewById(R.id.btn_share_kakaotalk).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.kakao.talk", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content resolver can open the shared URI, so FileProvider serves the saved file.
        assertNotNull(app.getContentResolver().openInputStream(stream));

        // another photo, shared straight away: it is saved and shared, not the first one
        activity.findViewById(R.id.btn_back).performClick();
        // a tap while the camera comes back has nothing to capture yet
        activity.findViewById(R.id.btn_capture).performClick();
        // Runs anything that tap posted before the real capture begins.
        shadowOf(getMainLooper()).idle();
        capture(activity);
        composer.runAll();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.btn_capture_share).performClick();
        activity.findViewById(R.id.btn_share_kakaotalk).performClick();
        // The second share carries a different URI from the first.
        assertNotEquals(stream, shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        // closing the screen stops the orientation sensor
        screen.pause().stop().destroy();
        // No sensor listener remains after destroy.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
