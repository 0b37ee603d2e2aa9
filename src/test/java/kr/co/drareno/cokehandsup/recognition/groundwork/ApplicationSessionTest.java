package kr.co.drareno.cokehandsup.recognition.groundwork;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.Device;
import com.vuforia.Image;
import com.vuforia.ObjectTracker;
import com.vuforia.PIXEL_FORMAT;
import com.vuforia.STORAGE_TYPE;
import com.vuforia.State;
import com.vuforia.TrackerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSessionTest {

    /** Tracker hooks as the scan screens write them, recording what the session drives. */
    static class ScanScreen implements ApplicationControl {
        final List<String> calls = new ArrayList<>();
        final List<String> seen = new ArrayList<>();
        final String datasetPath;
        DataSet dataSet;
        ApplicationException initResult;
        State lastState;

        ScanScreen(String datasetPath) {
            this.datasetPath = datasetPath;
        }

        ObjectTracker tracker() {
            return (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        }

        public boolean doInitTrackers() {
            calls.add("init");
            return TrackerManager.getInstance().initTracker(ObjectTracker.getClassType()) != null;
        }

        public boolean doLoadTrackersData() {
            calls.add("load");
            dataSet = tracker().createDataSet();
            return dataSet.load(datasetPath, STORAGE_TYPE.STORAGE_ABSOLUTE) && tracker().activateDataSet(dataSet);
        }

        public boolean doStartTrackers() {
            return calls.add("start") && tracker().start();
        }

        public boolean doStopTrackers() {
            return calls.add("stop") && tracker().stop();
        }

        public boolean doUnloadTrackersData() {
            return calls.add("unload") && tracker().deactivateDataSet(dataSet) && tracker().destroyDataSet(dataSet);
        }

        public boolean doDeinitTrackers() {
            return calls.add("deinit") && TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
        }

        public void onInitARDone(ApplicationException e) {
            calls.add("done");
            initResult = e;
        }

        public void onVuforiaUpdate(State state) {
            lastState = state;
            for (int i = 0; i < state.getNumTrackableResults(); i++)
                seen.add(state.getTrackableResult(i).getTrackable().getName());
        }
    }

    @After
    public void clearCamera() {
        CameraDevice.showTarget(null);
    }

    private static String dataset(String... names) throws Exception {
        File file = File.createTempFile("dataset", ".xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QCARConfig><Tracking>\n");
            for (String name : names)
                out.write("<ImageTarget name=\"" + name + "\" size=\"247 173\" />\n");
            out.write("</Tracking></QCARConfig>\n");
        }
        return file.getPath();
    }

    private static void frames(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void shownTargetOfTheLoadedDatasetReachesOnVuforiaUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanScreen screen = new ScanScreen(dataset("coke_classic", "fanta_orange"));
        ApplicationSession session = new ApplicationSession(screen);

        session.initAR(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertTrue(screen.calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("init", "load", "done"), screen.calls);
        assertNull(screen.initResult);

        session.startAR(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT);
        CameraDevice.showTarget("sprite");
        frames(100);
        assertTrue(screen.seen.isEmpty());
        Image image = screen.lastState.getFrame().getImage(0);
        assertEquals(PIXEL_FORMAT.RGB565, image.getFormat());
        assertEquals(image.getWidth() * image.getHeight() * 2, image.getPixels().remaining());

        CameraDevice.showTarget("fanta_orange");
        frames(40);
        assertEquals("fanta_orange", screen.seen.get(0));
        final List<String> drawn = new ArrayList<>();
        new AppRenderer(new AppRendererControl() {
            public void renderFrame(State state, float[] projectionMatrix) {
                drawn.add(state.getTrackableResult(0).getTrackable().getName());
            }
        }, activity, Device.MODE.MODE_AR, false, 0.01f, 5f).render();
        assertEquals(Arrays.asList("fanta_orange"), drawn);

        session.pauseAR();
        screen.seen.clear();
        frames(100);
        assertTrue(screen.seen.isEmpty());
        session.resumeAR();
        frames(40);
        assertEquals("fanta_orange", screen.seen.get(0));

        session.stopAR();
        assertEquals(Arrays.asList("init", "load", "done", "start", "stop", "start", "stop", "unload", "deinit"), screen.calls);
        screen.seen.clear();
        frames(100);
        assertTrue(screen.seen.isEmpty());
    }

    @Test
    public void datasetThatDoesNotLoadFailsInitAndStartsNoCamera() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanScreen screen = new ScanScreen(new File(activity.getFilesDir(), "LOGOSCAN/slate_s1.xml").getPath());
        new ApplicationSession(screen).initAR(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("init", "load", "done"), screen.calls);
        assertEquals("Failed to load tracker data.", screen.initResult.getString());
        frames(100);
        assertNull(screen.lastState);
    }
}
