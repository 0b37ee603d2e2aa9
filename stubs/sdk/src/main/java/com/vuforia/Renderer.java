/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import java.util.ArrayList;

/** Draws the camera picture behind the app's own drawing; begin() hands over the latest frame. */
public class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** The State of the latest camera frame, or one with nothing in it while the camera is off. */
    public State begin() {
        State state = Vuforia.latestState();
        return state != null ? state : new State(new ArrayList<TrackableResult>(), new Frame(new Image[0]));
    }

    public void end() {
    }

    /**
     * Draws nothing and only reports whether the camera runs, where Vuforia's renderer draws the
     * camera picture into the current GL context.
     */
    public boolean drawVideoBackground() {
        return CameraDevice.getInstance().isStarted();
    }

    public boolean updateVideoBackgroundTexture() {
        return CameraDevice.getInstance().isStarted();
    }

    /** The front camera's picture is shown mirrored. */
    public VideoBackgroundConfig getVideoBackgroundConfig() {
        return new VideoBackgroundConfig(CameraDevice.getInstance().getDirection() == CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT
                ? VideoBackgroundConfig.REFLECTION_ON : VideoBackgroundConfig.REFLECTION_OFF);
    }
}
