/*
 * Tests LogoFilter2Activity: an alpha video plays over the camera preview, and a capture makes a
 * composite picture. The picture is saved, shared to Facebook with an event entry, shared again
 * with the server's offer to keep the image, and finally shared to Twitter while storage refuses
 * to save. It also holds helpers used by other tests: the PictureCamera shadow, the asset copy
 * made on first open, fake app installation, and dialog and server-record lookups. Each step waits
 * on the main looper or on TestBackend.await, because the server calls finish on other threads.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.alphamovie.lib.AlphaMovieView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogoFilter2ActivityTest.PictureCamera.class)
public class LogoFilter2ActivityTest {

    /**
     * The device camera: takePicture hands over a red JPEG of the configured picture size, and
     * fails, as on a device, while the preview is stopped.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The real Camera, read for the picture size the activity configured.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Throws while the preview is stopped, so a capture before the preview surface exists
            // fails as it would on a device.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter callback runs before the JPEG one, both at once on the calling thread.
            // The raw callback is never called.
            if (shutter != null) shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The first-open copy SplashActivity makes of assets LOGOSCAN/ into the app's LOGOSCAN folder. */
    public static String firstOpenCopy(Context context) throws Exception {
        // The target folder is whatever Utils.getFolder gives for LOGOSCAN; the copied files keep
        // their asset names.
        String dir = Utils.getFolder(context, "LOGOSCAN");
        AssetManager assets = context.getAssets();
        for (String name : assets.list("LOGOSCAN")) {
            // Each asset is written to a file of the same name, replacing any file already there.
            try (InputStream in = assets.open("LOGOSCAN/" + name); FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[16384];
                // Copies until read returns -1 at the end of the asset.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
        return dir;
    }

    /**
     * Registers a launcher activity named pkg + ".Main", so package-manager queries find the app
     * and sharing can target it.
     */
    public static void installApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Returns the latest dialog only when it is a support AlertDialog that is still showing, and
     * null otherwise. This makes it usable as a condition for TestBackend.await.
     */
    public static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Requires a showing dialog; with none it throws. The looper is idled after the OK tap so
     * whatever the tap starts runs before the message is returned.
     */
    public static String okDialog() {
        AlertDialog dialog = shownDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return message;
    }

    /**
     * The final server record of service svc for this member, or null when there is none.
     */
    public static Map<String, String> last(String svc, String memSeq) {
        List<Map<String, String>> found = VideoPlaybackTest.mine(memSeq, svc);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void logoVideoOverCameraCapturedSavedAndSharedWithEventEntry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run a new member, so records from earlier runs never
        // match.
        final String memSeq = TestBackend.addMember("filter" + System.nanoTime(), 0);
        Settings.putString(app, "mem_seq", memSeq);
        String dir = firstOpenCopy(app);

        // what LogoScanActivity sends after regPoint "L0000" for the scanned logo "cocacola"
        Intent intent = new Intent(app, LogoFilter2Activity.class);
        intent.putExtra("cokehandsup.extra.point", 20).putExtra("cokehandsup.extra.scanned", "cocacola")
                .putExtra("cokehandsup.extra.toast_msg1", "20P").putExtra("cokehandsup.extra.toast_msg2", "")
                .putExtra("cokehandsup.extra.event_msg", "이벤트에 응모하세요.").putExtra("cokehandsup.extra.flash_yn", false)
                .putExtra("cokehandsup.extra.video_file_path", dir + "/cocacola.mp4")
                .putExtra("cokehandsup.extra.video_file_selfie_path", dir + "/cocacola_selfie.mp4");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is needed for the activity to register an orientation listener, which
        // the test checks is gone at the end.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<LogoFilter2Activity> screen = Robolectric.buildActivity(LogoFilter2Activity.class, intent).setup();
        final LogoFilter2Activity activity = screen.get();

        AlphaMovieView movie = activity.findViewById(R.id.movie_view);
        assertTrue(movie.isPlaying());
        assertTrue(movie.isLooping());

        // the preview's surface appears, as after the first layout on a device: the camera opens
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(activity.findViewById(R.id.camera_preview))).getFakeSurfaceHolder();
        // The fake holder calls no callbacks by itself. Calling surfaceCreated by hand opens the
        // camera and starts the preview that takePicture requires.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        activity.findViewById(R.id.btn_capture).performClick();
        assertTrue(movie.isPaused());
        // 100 ms of main-looper time lets the picture callback and the saving it starts run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/CokePLAY");
        File[] saved = pictures.listFiles();
        // The capture alone saves one file; the save button later adds a second.
        assertEquals(1, saved.length);
        Bitmap composite = BitmapFactory.decodeFile(saved[0].getPath());
        // the 1280x960 picture turned upright for the portrait device, under the video's frame
        assertEquals(960, composite.getWidth());
        assertEquals(1280, composite.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCapturePreview).getVisibility());

        activity.findViewById(R.id.btn_capture_save).performClick();
        assertEquals(2, pictures.listFiles().length);
        assertEquals(activity.getString(R.string.snapshot_save_success), okDialog());

        activity.findViewById(R.id.btn_capture_share).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_event_share_popup).getVisibility());
        assertEquals("이벤트에 응모하세요.", ((TextView) activity.findViewById(R.id.tv_event_share)).getText().toString());

        installApp("com.facebook.katana");
        activity.findViewById(R.id.btn_event_share_facebook).performClick();
        TestBackend.await(() -> shownDialog() != null);
        // The share is recorded on the server with the scanned logo as reserve and an uploaded
        // image address.
        Map<String, String> share = last("shareSnsFB", memSeq);
        assertEquals("cocacola", share.get("reserve"));
        // The actual address is the failure message, so a mismatch shows what was sent.
        assertTrue(share.get("img_url"), share.get("img_url").matches(".*/upload/u\\d+\\.jpg"));
        assertEquals("공유가 완료되었습니다.", okDialog());
        // Once the share is confirmed, the entry question follows as a new dialog.
        assertEquals("이벤트에 응모하시겠습니까?", ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the server's entry record and the dialog that reports it.
        TestBackend.await(() -> last("enterItem", memSeq) != null && shownDialog() != null);
        assertEquals("LOGOSCAN", last("enterItem", memSeq).get("event_id"));
        assertEquals("cocacola", last("enterItem", memSeq).get("reserve"));
        assertEquals("응모가 완료되었습니다.", okDialog());

        // a new capture shared after the entry: the server offers to keep the image, then says it is kept
        activity.findViewById(R.id.btn_back).performClick();
        activity.findViewById(R.id.btn_capture).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.btn_capture_share).performClick();
        activity.findViewById(R.id.btn_event_share_facebook).performClick();
        TestBackend.await(() -> shownDialog() != null);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> last("saveShareImg", memSeq) != null && shownDialog() != null);
        assertEquals("공유한 이미지를 보관했습니다.", okDialog());

        // a capture the storage refuses: no earlier picture goes with the tweet
        for (File file : pictures.listFiles()) file.delete();
        // Both must succeed: a plain file now stands where the pictures folder was, so the next
        // save cannot write there.
        assertTrue(pictures.delete() && pictures.createNewFile());
        activity.findViewById(R.id.btn_back).performClick();
        activity.findViewById(R.id.btn_capture).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        installApp("com.twitter.android");
        // Earlier started activities are dropped, so the next one read is the tweet.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_capture_share).performClick();
        activity.findViewById(R.id.btn_event_share_twitter).performClick();
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        // The tweet carries no picture, because this capture was never saved.
        assertNull(tweet.getParcelableExtra(Intent.EXTRA_STREAM));

        // closing the screen stops the orientation sensor
        screen.pause().stop().destroy();
        // No sensor listener remains after destroy.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
