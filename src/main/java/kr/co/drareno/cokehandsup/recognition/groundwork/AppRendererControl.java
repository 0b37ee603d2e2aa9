/*
 * Implemented by each AR screen. AppRenderer calls renderFrame once per frame, between the
 * engine's begin and end, with the current projection.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork;

import com.vuforia.State;

/** Draws a screen's content over the camera picture for each rendered frame. */
public interface AppRendererControl {
    void renderFrame(State state, float[] projectionMatrix);
}
