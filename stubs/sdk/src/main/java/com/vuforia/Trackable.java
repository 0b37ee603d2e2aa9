/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

/** A target of a loaded dataset, known by its name. */
public class Trackable {
    private final String name;
    private Object userData;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Always true and no effect, where Vuforia starts extended tracking.
     */
    public boolean startExtendedTracking() {
        return true;
    }

    public boolean setUserData(Object data) {
        userData = data;
        return true;
    }

    public Object getUserData() {
        return userData;
    }
}
