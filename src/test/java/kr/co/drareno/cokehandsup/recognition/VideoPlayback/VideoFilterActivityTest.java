/*
 * Drives VideoFilterActivity under Robolectric from its launch intent to a capture, then checks
 * what the capture leaves behind: the saved picture, the member's count and point requests, the
 * point popup and the share screen. Each test calls launch first, which builds the activity, runs
 * the main looper and replays the renderer's surface calls. capture then clicks, waits 50 ms and
 * draws one GL frame, and an await on the popup or on filterBitmap comes before any assert on the
 * results. setUp gives every test its own member, so lookups through VideoPlaybackTest.mine see
 * only that test's requests.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Settings;

/** Job 10: the video filter camera, from MainActivity's intent to the capture, its point and its share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // camera frames are RGB_565 bitmaps
public class VideoFilterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String memSeq;

    @Before
    public void setUp() {
        // Any clip the MediaPlayer shadow is asked about reports 5000 ms, which is far longer than
        // the 600 ms that surfaceAppears waits, so the clip is still playing when launch returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Permissions are granted before any activity is built, because the activity is created
        // inside launch and the camera and the picture folder are used from there on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // System.nanoTime makes the member name unique for each test, and the returned mem_seq is
        // the key that the request lookups later filter on.
        memSeq = TestBackend.addMember("summer" + System.nanoTime(), 0);
        Settings.putString(app, "mem_seq", memSeq);
    }

    /** MainActivity's intent for a filter with today's point count. */
    private VideoFilterActivity launch(int todayCount) {
        // filter_idx 2 is the value that the sendCnt params and the Twitter share's filter_idx are
        // later asserted to echo.
        Intent intent = new Intent(app, VideoFilterActivity.class)
                .putExtra("cokehandsup.extra.today_cnt", todayCount).putExtra("cokehandsup.extra.filter_idx", 2);
        // setup runs the lifecycle through resume, and the idle that follows runs whatever those
        // callbacks queued on the main looper.
        VideoFilterActivity activity = Robolectric.buildActivity(VideoFilterActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        surfaceAppears(activity);
        return activity;
    }

    /** The GL thread's first calls, as on a device once the GL view's surface exists; the clip starts 500 ms after init. */
    private static void surfaceAppears(VideoFilterActivity activity) {
        // The renderer is a private field, so it is read by reflection; the GL arguments are null
        // because the test has no GL objects to pass, and 1080 by 1920 is the surface size
        // reported.
        VideoPlaybackRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // 600 ms covers the 500 ms delay before the clip starts, which is why the first test can
        // assert PLAYING right after launch.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A tap on the capture button, then the next camera frame and the next GL frame. */
    private static void capture(VideoFilterActivity activity) {
        activity.findViewById(R.id.btn_capture).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        VideoPlaybackRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onDrawFrame(null);
    }

    private static String text(VideoFilterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void captureIsSavedCountedRewardedAndShared() {
        VideoFilterActivity activity = launch(0);
        assertEquals(VideoPlayerHelper.MEDIA_STATE.PLAYING, activity.videoHelper.getStatus());
        assertEquals("Summer/scene3.mp4", activity.videoHelper.getMovieName());

        capture(activity);
        // The popup is the last visible step after a capture, so waiting for it lets the file,
        // count and point asserts below see completed work.
        TestBackend.await(() -> activity.findViewById(R.id.ll_point_popup).getVisibility() == View.VISIBLE);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/CokePLAY").listFiles();
        assertEquals(1, saved.length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_share_back).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.captured_img)).getDrawable()).getBitmap());
        assertEquals("summer_cam", VideoPlaybackTest.mine(memSeq, "sendCnt").get(0).get("event_type"));
        // params carries filter_idx as a JSON string, so the int 2 from the launch intent comes
        // back quoted.
        assertEquals("{\"filter_idx\":\"2\"}", VideoPlaybackTest.mine(memSeq, "sendCnt").get(0).get("params"));
        assertEquals("9", VideoPlaybackTest.mine(memSeq, "regPoint").get(0).get("point_cd"));
        // With today's count at 0 the capture is rewarded, and the member started with 0 points,
        // so the balance is exactly the 10 named in the popup.
        assertEquals(10, TestBackend.point(memSeq));
        assertEquals(activity.getString(R.string.coke_point_by_photo, 10), text(activity, R.id.tv_point_msg));
        assertEquals(" X 10", text(activity, R.id.tv_icon_point));
        activity.findViewById(R.id.ll_confirm).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_point_popup).getVisibility());

        // The Twitter share button needs that package installed, so it is registered before the
        // click.
        LogoFilter2ActivityTest.installApp("com.twitter.android");
        activity.findViewById(R.id.btn_twitter_share).performClick();
        // Both the backend request and the activity's shareCompleted flag must hold before the
        // share's fields are read.
        TestBackend.await(() -> !VideoPlaybackTest.mine(memSeq, "shareSnsTwitter").isEmpty() && activity.shareCompleted);
        Map<String, String> share = VideoPlaybackTest.mine(memSeq, "shareSnsTwitter").get(0);
        assertEquals("2", share.get("filter_idx"));
        assertTrue(share.get("img_url"), share.get("img_url").matches(".*/upload/u\\d+\\.jpg"));
        // The share refers to the same file that the capture saved.
        assertEquals(saved[0].getPath(), activity.shareUrlInfo.path);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("#CokeHandsUp "));
        // After a share, iv_back finishes the activity; the next test shows that without a share
        // it returns to the camera instead.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPointForTheFirstThreeCapturesOfTheDayThenTheLimitPopup() {
        // A count of 2 makes this capture the third of the day, so it is still rewarded; the
        // capture after the camera reopens is the fourth and gets the limit message.
        VideoFilterActivity activity = launch(2);
        capture(activity);
        TestBackend.await(() -> activity.findViewById(R.id.ll_point_popup).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.ll_confirm).performClick();
        // back from the share screen without sharing: the camera again, for another capture
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_filter).getVisibility());
        activity.findViewById(R.id.btn_capture).performClick(); // while the camera reopens: nothing to capture yet
        shadowOf(getMainLooper()).idle();
        // Reopening the camera needs the surface calls replayed, just as on the first launch.
        surfaceAppears(activity);
        capture(activity);
        // The popup was already shown once, so the wait also requires a second sendCnt request to
        // be sure the second capture has been handled.
        TestBackend.await(() -> VideoPlaybackTest.mine(memSeq, "sendCnt").size() == 2 && activity.findViewById(R.id.ll_point_popup).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.coke_point_provided_three_by_daily), text(activity, R.id.tv_point_msg));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_point_icon).getVisibility());
        // Both captures were counted and saved, but only the first registered a point.
        assertEquals(1, VideoPlaybackTest.mine(memSeq, "regPoint").size());
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "Pictures/CokePLAY").listFiles().length);
    }

    @Test
    public void backOnTheShareScreenReturnsToTheCameraAndBackThereLeaves() {
        // With 3 captures already made today the popup still appears, and the wait on it ensures
        // the share screen is up before back is pressed.
        VideoFilterActivity activity = launch(3);
        capture(activity);
        TestBackend.await(() -> activity.findViewById(R.id.ll_point_popup).getVisibility() == View.VISIBLE);
        // The first back leaves the share screen for the camera layout rl_filter; only the second
        // back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_filter).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCaptureThatCannotBeWrittenOffersNoShare() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // With a plain file named CokePLAY, no folder of that name can exist under Pictures, so
        // writing the capture fails.
        new File(pictures, "CokePLAY").createNewFile(); // a file where the folder should be
        VideoFilterActivity activity = launch(0);
        capture(activity);
        // A failed save leaves filterBitmap null, so that is the condition awaited here instead of
        // the popup.
        TestBackend.await(() -> activity.filterBitmap == null);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_share_back).getVisibility());
        // No sendCnt request means a capture that was not saved is neither counted nor rewarded.
        assertTrue(VideoPlaybackTest.mine(memSeq, "sendCnt").isEmpty());
    }

    @Test
    public void withoutAFilterTheScreenCloses() {
        // Without a filter_idx extra, the activity finishes during setup.
        Intent intent = new Intent(app, VideoFilterActivity.class);
        assertTrue(Robolectric.buildActivity(VideoFilterActivity.class, intent).setup().get().isFinishing());
    }
}
