/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

public final class PIXEL_FORMAT {
    public static final int RGB565 = 1;

    private PIXEL_FORMAT() {
    }
}
