/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import java.util.List;

/** One camera frame and the trackables recognised in it. */
public class State {
    private final List<TrackableResult> results;
    private final Frame frame;

    State(List<TrackableResult> results, Frame frame) {
        this.results = results;
        this.frame = frame;
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return results.get(index);
    }

    public Frame getFrame() {
        return frame;
    }
}
