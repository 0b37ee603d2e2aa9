/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The device camera. While started it produces a frame every FRAME_INTERVAL_MS on the main
 * looper; what it looks at is set by the run with showTarget, the way a user holds a picture in
 * front of the camera.
 */
public class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_DEFAULT = 0;
        public static final int CAMERA_DIRECTION_FRONT = 2;
    }

    public static final class CAMERA {
        public static final int CAMERA_DEFAULT = 0;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    static final int FRAME_INTERVAL_MS = 33;
    static final int PICTURE_WIDTH = 640;
    static final int PICTURE_HEIGHT = 480;
    /** A plain mid-grey picture in RGB565, in the platform's byte order as the app reads it. */
    private static final short PICTURE_COLOUR = (short) 0x8410;

    private static final CameraDevice INSTANCE = new CameraDevice();
    private static String shownTarget;

    private boolean open;
    private boolean started;
    private int direction;
    private Handler handler;
    private ByteBuffer picture;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, FRAME_INTERVAL_MS);
            Vuforia.deliver(captureFrame());
        }
    };

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /** What the camera looks at from now on: a target by its dataset name, or null for none. */
    public static void showTarget(String targetName) {
        shownTarget = targetName;
    }

    public boolean init(int camera) {
        if (open || !Vuforia.isInitialized())
            return false;
        open = true;
        direction = camera;
        return true;
    }

    public boolean deinit() {
        stop();
        boolean wasOpen = open;
        open = false;
        return wasOpen;
    }

    public boolean start() {
        if (!open)
            return false;
        if (started)
            return true;
        started = true;
        // Every frame carries this one solid grey picture, filled once on start, where the Vuforia
        // camera delivers live camera pixels.
        picture = ByteBuffer.allocate(PICTURE_WIDTH * PICTURE_HEIGHT * 2).order(ByteOrder.nativeOrder());
        while (picture.hasRemaining())
            picture.putShort(PICTURE_COLOUR);
        handler = new Handler(Looper.getMainLooper());
        handler.post(frameTask);
        return true;
    }

    public boolean stop() {
        if (!started)
            return false;
        started = false;
        handler.removeCallbacks(frameTask);
        Vuforia.deliver(null);
        return true;
    }

    /** The torch is on the back camera only. */
    public boolean setFlashTorchMode(boolean on) {
        return open && direction != CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT;
    }

    /** Every focus mode is supported while the camera is open. */
    public boolean setFocusMode(int mode) {
        // True for any mode while the camera is open, where Vuforia returns false for a focus mode
        // the device does not support.
        return open;
    }

    boolean isStarted() {
        return started;
    }

    int getDirection() {
        return direction;
    }

    private State captureFrame() {
        // Which target is found comes only from showTarget and not from the picture; the Vuforia
        // engine recognises targets in the camera image itself.
        List<TrackableResult> results = TrackerManager.getInstance().track(shownTarget);
        Image[] images = Vuforia.isRgb565()
                ? new Image[] { new Image(PIXEL_FORMAT.RGB565, PICTURE_WIDTH, PICTURE_HEIGHT, picture) }
                : new Image[0];
        return new State(results, new Frame(images));
    }
}
