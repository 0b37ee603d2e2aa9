/*
 * ApplicationSession calls init then load inside initAR, start in startAR, stop whenever the
 * camera closes, and unload then deinit in stopAR. A false from init or load ends initAR with an
 * exception; the session does not read the results of start and stop.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork;

import com.vuforia.State;

/**
 * The screen side of an ApplicationSession: the tracker hooks it drives, in this order (init,
 * load, start; stop, unload, deinit), the end of initAR and every camera frame.
 */
public interface ApplicationControl {
    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /** Called on the UI thread when initAR ends; null means success. */
    void onInitARDone(ApplicationException e);

    /** Called on the UI thread for each camera frame. */
    void onVuforiaUpdate(State state);
}
