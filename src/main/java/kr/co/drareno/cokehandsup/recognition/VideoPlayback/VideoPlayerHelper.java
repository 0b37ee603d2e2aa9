/*
 * Wraps one MediaPlayer at a time and tracks it in a MEDIA_STATE that the renderer polls through
 * getStatus. Calls go in order: setActivity and setupSurfaceTexture with a GL texture name, then
 * load. load prepares in the background and sends frames to a Surface built over the
 * SurfaceTexture. After that, play, pause, stop and seekTo drive the player, and updateVideoData,
 * run on the GL thread, pulls each new frame into the texture. Listener callbacks compare their
 * MediaPlayer with the current one, so events from a player already replaced are ignored. Every
 * method that changes state is synchronized on the helper.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

/**
 * Plays one video with a MediaPlayer onto a GL texture, through a SurfaceTexture the renderer
 * updates each frame. Paths are absolute when they start with "/", else in the app's assets.
 */
public class VideoPlayerHelper {
    private static final String LOGTAG = "VideoPlayerHelper";

    /** The numeric types, 0 to 6, are the renderer's media states. */
    public enum MEDIA_STATE {
        /**
         * getNumericType returns the ordinal, so REACHED_END is 0 and ERROR is 6. Reordering these
         * constants changes the numbers the renderer sees.
         */
        REACHED_END, PAUSED, STOPPED, PLAYING, READY, NOT_READY, ERROR;

        public int getNumericType() {
            return ordinal();
        }
    }

    /** Where a video can play: on the texture, or only full screen (no texture). */
    public enum MEDIA_TYPE {
        ON_TEXTURE_FULLSCREEN, FULLSCREEN
    }

    private Activity activity;
    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Starts as NOT_READY, and unload always returns it there. Only prepared, the listeners and
     * the playback methods move it on.
     */
    private MEDIA_STATE state = MEDIA_STATE.NOT_READY;
    private MEDIA_TYPE type = MEDIA_TYPE.FULLSCREEN;
    /**
     * Kept after unload, so getMovieName still returns the last requested file.
     */
    private String movieName = "";
    /**
     * Remembered so that a player created by a later load starts at the last setVolume value.
     */
    private float volume = 1f;
    /**
     * Set by load, or by play while the video is still preparing. prepared reads it, together with
     * seekOnPrepared, once the player is ready.
     */
    private boolean playOnPrepared;
    private int seekOnPrepared;

    /**
     * Only resets the state. It releases neither a player nor the texture.
     */
    public boolean init() {
        state = MEDIA_STATE.NOT_READY;
        return true;
    }

    /**
     * Releases the player and its Surface first, then the SurfaceTexture. setupSurfaceTexture must
     * run again before the next load can succeed.
     */
    public synchronized boolean deinit() {
        unload();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Makes the texture with this GL name the target of the video frames. */
    public synchronized boolean setupSurfaceTexture(int textureID) {
        // Any earlier SurfaceTexture is released and replaced by one bound to the new texture
        // name.
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(textureID);
        return true;
    }

    /**
     * Same as the five-argument load, with looping off.
     */
    public boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition) {
        return load(filename, requestedType, playOnTextureImmediately, seekPosition, false);
    }

    /**
     * Prepares the video in the background; it is READY then, and plays at once from seekPosition
     * (when above 0) if playOnTextureImmediately. Whatever was loaded before is unloaded.
     */
    public synchronized boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition, boolean loop) {
        // Unloading first ensures only one player exists and resets the state to NOT_READY, even
        // when this call goes on to return false.
        unload();
        movieName = filename;
        type = requestedType;
        // Only texture playback is handled here. A FULLSCREEN request, a missing texture or a null
        // name returns false with no player, although movieName and type already hold the request.
        if (requestedType != MEDIA_TYPE.ON_TEXTURE_FULLSCREEN || surfaceTexture == null || filename == null)
            return false;

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        playOnPrepared = playOnTextureImmediately;
        seekOnPrepared = seekPosition;
        try {
            // A path with a leading slash is a file on disk; anything else goes through openFd on
            // the assets. openFd throws for compressed assets, which ends in the catch below.
            if (filename.startsWith("/")) {
                mediaPlayer.setDataSource(filename);
            } else {
                AssetFileDescriptor descriptor = activity.getAssets().openFd(filename);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            // Kept in a field so that unload can release it together with the player.
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(loop);
            mediaPlayer.setVolume(volume, volume);
            // Each callback goes through prepared or setState, which drop events from any player
            // other than the current one.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared(mp);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setState(mp, MEDIA_STATE.REACHED_END);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    setState(mp, MEDIA_STATE.ERROR);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Returns before the video is ready. The state stays NOT_READY until prepared runs.
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            Log.e(LOGTAG, "Unable to load " + filename, e);
            // A failure during setup releases the half-built player and Surface. ERROR is set
            // afterwards because unload itself resets the state to NOT_READY.
            unload();
            state = MEDIA_STATE.ERROR;
            return false;
        }
    }

    private synchronized void prepared(MediaPlayer mp) {
        // A late callback from a player already replaced by unload or load stops here.
        if (mp != player)
            return;
        state = MEDIA_STATE.READY;
        // Zero or below means no seek. For example, a load with 5000 seeks to 5 s before starting.
        if (seekOnPrepared > 0)
            mp.seekTo(seekOnPrepared);
        if (playOnPrepared) {
            mp.start();
            state = MEDIA_STATE.PLAYING;
        }
    }

    private synchronized void setState(MediaPlayer mp, MEDIA_STATE newState) {
        if (mp == player)
            state = newState;
    }

    private boolean isPrepared() {
        return player != null && state != MEDIA_STATE.NOT_READY && state != MEDIA_STATE.ERROR;
    }

    public synchronized boolean isPlayableOnTexture() {
        return player != null && type == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    }

    public synchronized MEDIA_STATE getStatus() {
        return state;
    }

    /**
     * Plays from seekPosition (none when below 0). restart also plays a stopped video again. A
     * video still preparing plays once it is ready.
     */
    public synchronized boolean play(boolean restart, int seekPosition) {
        // With no player, or one in ERROR, nothing can play until load runs again.
        if (player == null || state == MEDIA_STATE.ERROR)
            return false;
        // While preparing, the request is only stored, and prepared starts playback later.
        // prepared seeks only for positions above 0, whereas the direct path below also seeks for
        // 0.
        if (state == MEDIA_STATE.NOT_READY) {
            playOnPrepared = true;
            seekOnPrepared = seekPosition;
            return true;
        }
        try {
            // A stopped MediaPlayer must be prepared again before start can work. Without restart
            // the call refuses instead.
            if (state == MEDIA_STATE.STOPPED) {
                if (!restart)
                    return false;
                player.prepare();
            }
            // -1 keeps the current position and 0 rewinds, for example to replay after
            // REACHED_END.
            if (seekPosition >= 0)
                player.seekTo(seekPosition);
            player.start();
            state = MEDIA_STATE.PLAYING;
            return true;
        } catch (Exception e) {
            Log.e(LOGTAG, "Unable to play " + movieName, e);
            state = MEDIA_STATE.ERROR;
            return false;
        }
    }

    public synchronized boolean pause() {
        // Only a PLAYING video can pause, so a second pause returns false.
        if (player == null || state != MEDIA_STATE.PLAYING)
            return false;
        player.pause();
        state = MEDIA_STATE.PAUSED;
        return true;
    }

    public synchronized boolean stop() {
        // Refused while preparing, after an error, or when already stopped.
        if (!isPrepared() || state == MEDIA_STATE.STOPPED)
            return false;
        player.stop();
        state = MEDIA_STATE.STOPPED;
        return true;
    }

    /** Releases the player; the movie name stays. */
    public synchronized boolean unload() {
        // A second call finds nothing to release and only resets the state.
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        state = MEDIA_STATE.NOT_READY;
        return true;
    }

    public synchronized boolean seekTo(int position) {
        // Refused while preparing, after an error, or when stopped.
        if (!isPrepared() || state == MEDIA_STATE.STOPPED)
            return false;
        player.seekTo(position);
        return true;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        // Applied at once to a loaded player; otherwise it takes effect at the next load.
        if (player != null)
            player.setVolume(volume, volume);
    }

    /** Latches the newest video frame into the texture; call on the GL thread. */
    public synchronized void updateVideoData() {
        // Latching only while PLAYING leaves the last latched frame in the texture once the video
        // pauses, stops or ends.
        if (surfaceTexture != null && state == MEDIA_STATE.PLAYING)
            surfaceTexture.updateTexImage();
    }

    /**
     * The array must hold 16 floats. It receives the texture-coordinate transform of the latest
     * latched frame, and is left untouched when there is no texture.
     */
    public synchronized void getSurfaceTextureTransformMatrix(float[] matrix) {
        if (surfaceTexture != null)
            surfaceTexture.getTransformMatrix(matrix);
    }

    public synchronized int getVideoWidth() {
        // Returns -1 until preparation completes, so callers can tell a missing size from a real
        // one.
        return isPrepared() ? player.getVideoWidth() : -1;
    }

    public synchronized int getVideoHeight() {
        return isPrepared() ? player.getVideoHeight() : -1;
    }

    /** In milliseconds; -1 with no prepared video. */
    public synchronized int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getMovieName() {
        return movieName;
    }
}
