/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import android.app.Activity;
import android.content.Context;

/**
 * The engine: init and deinit, the frame formats to deliver, and the callback that receives each
 * camera frame's State.
 */
public class Vuforia {

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static Context context;
    private static boolean initialized;
    private static boolean rgb565;
    private static UpdateCallbackInterface callback;
    private static volatile State latestState;

    public static void setInitParameters(Activity activity) {
        context = activity.getApplicationContext();
    }

    /** Starts a fresh engine: no trackers, camera closed, no callback. False without init parameters. */
    public static boolean init() {
        deinit();
        initialized = context != null;
        return initialized;
    }

    public static void deinit() {
        CameraDevice.getInstance().deinit();
        TrackerManager.getInstance().deinitAll();
        callback = null;
        rgb565 = false;
        initialized = false;
    }

    public static void registerCallback(UpdateCallbackInterface updateCallback) {
        callback = updateCallback;
    }

    /** Only RGB565 frames can be added to the camera frames. */
    public static boolean setFrameFormat(int format, boolean enabled) {
        // Any other format is refused here, while Vuforia also accepts formats such as grayscale
        // and RGB888.
        if (format != PIXEL_FORMAT.RGB565)
            return false;
        rgb565 = enabled;
        return true;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    /**
     * Does nothing here, where Vuforia sets up its rendering for the new surface.
     */
    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }

    static boolean isInitialized() {
        return initialized;
    }

    static boolean isRgb565() {
        return rgb565;
    }

    static Context context() {
        return context;
    }

    static State latestState() {
        return latestState;
    }

    /** A camera frame: kept for the renderer and handed to the registered callback. */
    static void deliver(State state) {
        latestState = state;
        if (state != null && callback != null)
            callback.Vuforia_onUpdate(state);
    }
}
