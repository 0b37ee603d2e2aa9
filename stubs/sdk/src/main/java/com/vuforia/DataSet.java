/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A device database of targets. load reads the database's XML (QCARConfig, Tracking, one element
 * with a name attribute per target) for its target names.
 */
public class DataSet {
    private final ObjectTracker tracker;
    private final List<Trackable> trackables = new ArrayList<>();

    DataSet(ObjectTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Only the XML is read, for its target names, where Vuforia also loads the target data that
     * recognition uses.
     */
    public boolean load(String path, int storageType) {
        if (storageType == STORAGE_TYPE.STORAGE_APPRESOURCE && Vuforia.context() == null)
            return false;
        try (InputStream in = storageType == STORAGE_TYPE.STORAGE_APPRESOURCE
                ? Vuforia.context().getAssets().open(path)
                : storageType == STORAGE_TYPE.STORAGE_ABSOLUTE ? new FileInputStream(path) : null) {
            if (in == null)
                return false;
            List<Trackable> loaded = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int trackingDepth = -1;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getAttributeValue(null, "name");
                    if ("Tracking".equals(parser.getName()))
                        trackingDepth = parser.getDepth();
                    else if (parser.getDepth() == trackingDepth + 1 && trackingDepth > 0 && name != null)
                        loaded.add(new Trackable(name));
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == trackingDepth) {
                    trackingDepth = -1;
                }
            }
            trackables.clear();
            trackables.addAll(loaded);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    public Trackable getTrackable(int index) {
        return trackables.get(index);
    }

    public boolean isActive() {
        return tracker.isActive(this);
    }
}
