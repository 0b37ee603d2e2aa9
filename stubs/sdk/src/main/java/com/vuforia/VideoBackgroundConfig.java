/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

public class VideoBackgroundConfig {
    static final int REFLECTION_ON = 1;
    static final int REFLECTION_OFF = 2;

    private final int reflection;

    VideoBackgroundConfig(int reflection) {
        this.reflection = reflection;
    }

    public int getReflection() {
        return reflection;
    }
}
