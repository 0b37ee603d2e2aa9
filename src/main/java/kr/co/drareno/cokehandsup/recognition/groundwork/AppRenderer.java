/*
 * Each render call does these steps in order: clear colour and depth, open an engine frame with
 * Renderer.begin, set the viewport to the full display size, call the control's renderFrame with
 * the current projection, and close the frame with end. begin and end must stay paired around
 * renderFrame. The screen size comes from the display metrics. The projection is rebuilt from that
 * size and the near and far planes at construction, and on configuration changes while AR is
 * active. renderVideoBackground draws the camera picture and belongs inside that begin and end
 * pair.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork;

import android.app.Activity;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Renders one GL frame for a screen: clears it, takes the latest camera State from the engine and
 * hands it with the projection to AppRendererControl.renderFrame. Draws in AR mode, mono.
 */
public class AppRenderer {
    private final AppRendererControl control;
    private final Activity activity;
    private final float near;
    private final float far;
    private int screenWidth;
    private int screenHeight;
    private float[] projectionMatrix;

    public AppRenderer(AppRendererControl control, Activity activity, int deviceMode, boolean stereo, float near, float far) {
        this.control = control;
        this.activity = activity;
        this.near = near;
        this.far = far;
        updateScreenSize();
        configureVideoBackground();
    }

    public void onSurfaceCreated() {
        // The clear alpha is 0 when the engine needs an alpha channel, so cleared areas stay
        // transparent; otherwise it is opaque.
        GLES20.glClearColor(0f, 0f, 0f, Vuforia.requiresAlpha() ? 0f : 1f);
    }

    public void onConfigurationChanged(boolean isARActive) {
        updateScreenSize();
        // With AR off only the size is updated, and the old projection stays until
        // configureVideoBackground runs again.
        if (isARActive)
            configureVideoBackground();
    }

    /** Fits the camera picture and the projection to the screen. */
    public void configureVideoBackground() {
        projectionMatrix = ApplicationSession.projection(screenWidth, screenHeight, near, far);
    }

    public void render() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        State state = Renderer.getInstance().begin();
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        control.renderFrame(state, projectionMatrix);
        Renderer.getInstance().end();
    }

    public void renderVideoBackground() {
        Renderer.getInstance().drawVideoBackground();
    }

    private void updateScreenSize() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
