/* Stand-in for the AlphaMovieView library (a renderer of videos with transparency), which no registry serves: only the members the app calls. */
package com.alphamovie.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import java.io.FileDescriptor;

/**
 * A view that shows a video over what lies beneath it. This stand-in keeps the playback state: a
 * video starts as soon as it is set, pause and start resume it, stop ends it and start replays it.
 */
public class AlphaMovieView extends TextureView {
    private FileDescriptor video;
    private boolean playing;
    private boolean paused;
    private boolean looping;

    public AlphaMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the descriptor: nothing is decoded or drawn, unlike the library, which plays the
     * file.
     */
    public void setVideoFromFile(FileDescriptor fileDescriptor) {
        video = fileDescriptor;
        playing = true;
        paused = false;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void start() {
        if (video == null)
            return;
        playing = true;
        paused = false;
    }

    public void pause() {
        if (!playing)
            return;
        playing = false;
        paused = true;
    }

    public void stop() {
        playing = false;
        paused = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The frame on screen, the view's size: this stand-in draws no video, so it is transparent. */
    @Override
    public Bitmap getBitmap() {
        return getWidth() > 0 && getHeight() > 0 ? Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888) : null;
    }
}
