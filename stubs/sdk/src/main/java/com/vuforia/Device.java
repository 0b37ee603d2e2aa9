/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

public class Device {
    public static final class MODE {
        public static final int MODE_AR = 0;
    }
}
