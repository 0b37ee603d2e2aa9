/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    /** Null when the type is unknown, the tracker is already initialised or the camera runs. */
    public Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || objectTracker != null || CameraDevice.getInstance().isStarted())
            return null;
        objectTracker = new ObjectTracker();
        return objectTracker;
    }

    public boolean deinitTracker(int type) {
        if (getTracker(type) == null)
            return false;
        objectTracker = null;
        return true;
    }

    void deinitAll() {
        objectTracker = null;
    }

    List<TrackableResult> track(String targetName) {
        List<TrackableResult> results = new ArrayList<>();
        if (objectTracker != null)
            objectTracker.track(targetName, results);
        return results;
    }
}
