/*
 * initAR sets the orientation and viewport, then posts a Runnable to the main looper. That
 * Runnable initialises the engine, has the control init and load its trackers, registers this
 * object for frame callbacks and reports the outcome. startAR opens the camera and starts the
 * trackers. pauseAR and resumeAR close and reopen the same camera, and stopAR undoes everything in
 * reverse order. Three flags hold the lifecycle: initialized once the posted init has run, started
 * from the first startAR until stopAR, and cameraRunning while the camera is open.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.vuforia.CameraDevice;
import com.vuforia.Matrix44F;
import com.vuforia.PIXEL_FORMAT;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs the Vuforia engine for one screen: initAR starts the engine and the screen's trackers and
 * reports onInitARDone, startAR opens the camera, and each camera frame reaches onVuforiaUpdate.
 */
public class ApplicationSession implements Vuforia.UpdateCallbackInterface {
    /** Vertical field of view of the camera picture, in degrees. */
    static final float FIELD_OF_VIEW = 60f;

    private final ApplicationControl control;
    /**
     * Bound to the main looper, so the posted init runs on the UI thread whichever thread calls
     * initAR.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    /**
     * Non-null only between initAR and the posted run, so that stopAR can cancel an init that has
     * not begun.
     */
    private Runnable pendingInit;
    private boolean initialized;
    private boolean started;
    private boolean cameraRunning;
    /**
     * The last camera startAR opened, which resumeAR reopens.
     */
    private int camera = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT;
    /**
     * Replaced rather than filled in on each size change, so an array returned earlier by
     * getViewport keeps its old values.
     */
    private int[] viewport = new int[4];
    /**
     * A single Matrix44F updated in place, so holders of getProjectionMatrix see each new
     * projection.
     */
    private final Matrix44F projectionMatrix = new Matrix44F();

    public ApplicationSession(ApplicationControl control) {
        this.control = control;
    }

    /**
     * Returns at once; the engine and the trackers start on the next turn of the main looper,
     * then onInitARDone reports the outcome.
     */
    public void initAR(Activity activity, int screenOrientation) {
        this.activity = activity;
        activity.setRequestedOrientation(screenOrientation);
        // Relies on activity having been set just above, because it reads the display metrics from
        // it.
        onConfigurationChanged();

        pendingInit = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a stopAR made from inside onInitARDone finds no pending init
                // to cancel. initialized is set whatever initEngine returns, so a later stopAR
                // always runs its teardown.
                pendingInit = null;
                initialized = true;
                control.onInitARDone(initEngine());
            }
        };
        handler.post(pendingInit);
    }

    /**
     * Stops at the first failing step and returns its exception, and returns null only when every
     * step passes. The frame callback is registered only after the tracker data loads.
     */
    private ApplicationException initEngine() {
        Vuforia.setInitParameters(activity);
        if (!Vuforia.init())
            return new ApplicationException("Failed to initialize Vuforia.");
        if (!control.doInitTrackers())
            return new ApplicationException("Failed to initialize trackers.");
        if (!control.doLoadTrackersData())
            return new ApplicationException("Failed to load tracker data.");
        Vuforia.registerCallback(this);
        // Asks the engine to provide camera frames in RGB565; true enables that format.
        Vuforia.setFrameFormat(PIXEL_FORMAT.RGB565, true);
        return null;
    }

    /** Opens the camera (0 default, 1 back, 2 front) and starts the trackers. */
    public void startAR(int camera) throws ApplicationException {
        // A second startAR without a pauseAR or stopAR in between throws instead of opening the
        // camera twice.
        if (cameraRunning)
            throw new ApplicationException("Camera already running, unable to open again");
        this.camera = camera;
        CameraDevice device = CameraDevice.getInstance();
        if (!device.init(camera))
            throw new ApplicationException("Unable to open camera device: " + camera);
        // A camera that opens but will not start is deinitialised, so the next startAR can open it
        // again.
        if (!device.start()) {
            device.deinit();
            throw new ApplicationException("Unable to start camera device: " + camera);
        }
        control.doStartTrackers();
        // Both flags are set only after both camera steps succeed. If startAR throws, neither flag
        // changes.
        cameraRunning = true;
        started = true;
    }

    /** Closes the camera and ends the trackers and the engine; also cancels an init still due. */
    public void stopAR() throws ApplicationException {
        if (pendingInit != null) {
            handler.removeCallbacks(pendingInit);
            pendingInit = null;
        }
        // Without a completed init there is nothing to tear down. For example, stopAR right after
        // initAR only cancels the post.
        if (!initialized)
            return;
        initialized = false;
        stopCamera();
        started = false;
        // Both tracker steps and Vuforia.deinit run even when the unload step fails. Failures are
        // thrown afterwards, with unload's reported first.
        boolean unloaded = control.doUnloadTrackersData();
        boolean deinitialized = control.doDeinitTrackers();
        Vuforia.deinit();
        if (!unloaded)
            throw new ApplicationException("Failed to unload trackers' data.");
        if (!deinitialized)
            throw new ApplicationException("Failed to deinitialize trackers.");
    }

    /** Reopens the camera that startAR opened before a pauseAR. */
    public void resumeAR() throws ApplicationException {
        // Acts only after a startAR and only while the camera is closed, so a resumeAR before any
        // startAR does nothing.
        if (started && !cameraRunning)
            startAR(camera);
    }

    public void pauseAR() throws ApplicationException {
        // Leaves started true, which is what lets resumeAR reopen the camera.
        if (started)
            stopCamera();
    }

    private void stopCamera() {
        // Trackers stop before the camera is stopped and deinitialised. A second call does
        // nothing.
        if (!cameraRunning)
            return;
        control.doStopTrackers();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
        cameraRunning = false;
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        control.onVuforiaUpdate(state);
    }

    public void onConfigurationChanged() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        setViewport(metrics.widthPixels, metrics.heightPixels);
    }

    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    /**
     * The engine learns the new surface size before the viewport and projection are updated to
     * match.
     */
    public void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
        setViewport(width, height);
    }

    private void setViewport(int width, int height) {
        viewport = new int[] { 0, 0, width, height };
        // Uses fixed planes of 10 and 5000 here, whereas AppRenderer uses the near and far values
        // it was built with.
        projectionMatrix.setData(projection(width, height, 10f, 5000f));
    }

    public Matrix44F getProjectionMatrix() {
        return projectionMatrix;
    }

    /** x, y, width and height of the drawing area. */
    public int[] getViewport() {
        return viewport;
    }

    /**
     * Builds a perspective with a 60 degree vertical field and the screen's aspect ratio; for
     * example, 1080 by 1920 gives 0.5625. A zero height falls back to 1 rather than dividing by
     * zero.
     */
    static float[] projection(int width, int height, float near, float far) {
        float[] matrix = new float[16];
        Matrix.perspectiveM(matrix, 0, FIELD_OF_VIEW, height > 0 ? (float) width / height : 1f, near, far);
        return matrix;
    }
}
