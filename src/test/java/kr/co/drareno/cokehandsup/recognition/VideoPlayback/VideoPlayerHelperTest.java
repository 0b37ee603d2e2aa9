/*
 * Walks one VideoPlayerHelper through its states on a surface texture while the MediaPlayer shadow
 * reports a 2000 ms clip for any source. Loading leaves the helper NOT_READY, and play reaches
 * PLAYING only once the main looper runs. The clip then reaches its end, and restart, pause, stop
 * and unload follow, each with its result and state checked. init and setActivity must come before
 * setupSurfaceTexture and load.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayerHelper.MEDIA_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerHelperTest {

    @Test
    public void videoOnTheTexturePlaysToItsEndAndRestartsOnlyWhenAsked() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        File video = File.createTempFile("clip", ".mp4");
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.init();
        helper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

        helper.setupSurfaceTexture(1);
        assertTrue(helper.load(video.getPath(), MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0, false));
        assertEquals(MEDIA_STATE.NOT_READY, helper.getStatus());
        assertTrue(helper.play(false, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());

        // 2500 ms passes the 2000 ms duration, so the clip reaches its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(MEDIA_STATE.REACHED_END, helper.getStatus());

        // A play with true and 500 starts the clip again from REACHED_END, with no idle needed
        // before PLAYING.
        assertTrue(helper.play(true, 500));
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());
        assertTrue(helper.pause());
        assertTrue(helper.stop());
        // After stop, a play with false fails and the state stays STOPPED, while the play with
        // true below succeeds.
        assertFalse(helper.play(false, 0));
        assertEquals(MEDIA_STATE.STOPPED, helper.getStatus());
        assertTrue(helper.play(true, 0));
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());

        helper.unload();
        assertEquals(MEDIA_STATE.NOT_READY, helper.getStatus());
        // After unload the position is -1, and play fails even with true.
        assertEquals(-1, helper.getCurrentPosition());
        assertFalse(helper.play(true, 0));
    }
}
