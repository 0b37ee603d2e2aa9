/* Stand-in for the Vuforia engine (AR engine, renderer, camera), which no registry serves: only the members the app calls. */
package com.vuforia;

/** The camera pictures of one frame, one per enabled pixel format. */
public class Frame {
    private final Image[] images;

    Frame(Image[] images) {
        this.images = images;
    }

    public int getNumImages() {
        return images.length;
    }

    public Image getImage(int index) {
        return images[index];
    }
}
