/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

/** Recognises the targets of its active datasets in the camera frames while started. */
public class ObjectTracker extends Tracker {
    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<DataSet> activeDataSets = new ArrayList<>();

    ObjectTracker() {
    }

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet(this);
        dataSets.add(dataSet);
        return dataSet;
    }

    public boolean destroyDataSet(DataSet dataSet) {
        if (activeDataSets.contains(dataSet))
            return false;
        return dataSets.remove(dataSet);
    }

    public boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || activeDataSets.contains(dataSet))
            return false;
        activeDataSets.add(dataSet);
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        return activeDataSets.remove(dataSet);
    }

    public DataSet getActiveDataSet(int index) {
        return index < activeDataSets.size() ? activeDataSets.get(index) : null;
    }

    boolean isActive(DataSet dataSet) {
        return activeDataSets.contains(dataSet);
    }

    /** The results for the target in view, when it belongs to an active dataset. */
    void track(String targetName, List<TrackableResult> results) {
        if (!isStarted() || targetName == null)
            return;
        for (DataSet dataSet : activeDataSets) {
            for (int i = 0; i < dataSet.getNumTrackables(); i++) {
                Trackable trackable = dataSet.getTrackable(i);
                if (targetName.equals(trackable.getName()))
                    results.add(new TrackableResult(trackable));
            }
        }
    }
}
