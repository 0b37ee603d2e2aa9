/*
 * The surface callbacks drive the camera's life: surfaceCreated opens or resumes it,
 * surfaceChanged restarts the preview, and surfaceDestroyed releases it. openCamera always
 * releases first, picks an id by facing and sets the display orientation before starting the
 * preview, so switching cameras is just another openCamera. The other methods check camera for
 * null, since it is null before opening, after release, or when opening failed.
 */
package kr.co.drareno.cokehandsup.customview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera picture of the photo screens. The selected camera (the back one unless
 * setSwitchCamera chose the front one) opens when the surface appears and is released when it
 * goes; the picture is turned upright for the activity's display rotation.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOGTAG = "CameraPreview";

    private Camera camera;
    /**
     * Id of the last camera openCamera tried; -1 until the first open.
     */
    private int cameraId = -1;
    private boolean front;
    private Activity activity;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    /** Opens the front camera, or the back one, in place of the current one. */
    public void setSwitchCamera(Activity activity, boolean front) {
        this.activity = activity;
        this.front = front;
        openCamera();
    }

    /** Opens the other camera; returns the id of the camera now open. */
    public int setToggleCamera(Activity activity) {
        // Returns cameraId even when opening failed, so callers get the id that was tried.
        setSwitchCamera(activity, !front);
        return cameraId;
    }

    /** Turns the torch on or off; false when the open camera has none. */
    public boolean setFlash(boolean on) {
        if (camera == null)
            return false;
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes gives null on a camera without flash; the camera is then left
        // unchanged and false is returned.
        if (modes == null || !modes.contains(mode))
            return false;
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    public void capture(Camera.ShutterCallback shutter, Camera.PictureCallback jpeg) {
        // No raw callback is passed; only the JPEG data reaches jpeg.
        if (camera != null)
            camera.takePicture(shutter, null, jpeg);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null)
            return;
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "autoFocus failed", e);
        }
    }

    public void setStopPreview() {
        if (camera != null)
            camera.stopPreview();
    }

    public void releaseCamera() {
        if (camera == null)
            return;
        camera.stopPreview();
        camera.release();
        // Nulling camera turns the other methods into no-ops until a camera opens again.
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera that setSwitchCamera opened before the surface existed is kept, and only its
        // preview is started.
        if (camera == null)
            openCamera();
        else
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null)
            return;
        // Stopped and restarted so the preview is attached to the resized surface.
        camera.stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        releaseCamera();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera has the wanted facing.
        cameraId = 0;
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                cameraId = id;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Unable to open camera " + cameraId, e);
            // On failure camera stays null and no preview is started.
            return;
        }
        camera.setDisplayOrientation(displayOrientation());
        startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(LOGTAG, "Unable to start the preview", e);
        }
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With no cameras the check fails, and info keeps its default zeros, which read as a back
        // camera with orientation 0.
        if (cameraId < Camera.getNumberOfCameras())
            Camera.getCameraInfo(cameraId, info);
        int rotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3, so this gives 0, 90, 180 or 270.
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        // Back camera: orientation 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
