/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

public class Vec3F {
    private final float[] data = new float[3];

    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, data.length);
    }

    public float[] getData() {
        return data.clone();
    }
}
