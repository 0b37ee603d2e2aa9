/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

import java.nio.ByteBuffer;

public class Image {
    private final int format;
    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    Image(int format, int width, int height, ByteBuffer pixels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The picture from its first byte; reading it leaves the image unchanged. */
    public ByteBuffer getPixels() {
        ByteBuffer view = pixels.duplicate();
        view.rewind();
        return view;
    }
}
