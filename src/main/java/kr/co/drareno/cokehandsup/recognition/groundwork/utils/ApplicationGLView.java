/*
 * init chooses the surface format and EGL config and must run before a renderer is attached.
 * Translucent views get a translucent holder and an 8-bit RGBA config; others get RGB565 with no
 * alpha. Both use the requested depth and stencil bits and GL ES 2.0.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/** The GL ES 2.0 surface the AR screens draw the camera picture and their content on. */
public class ApplicationGLView extends GLSurfaceView {

    public ApplicationGLView(Context context) {
        super(context);
    }

    /** Must be called before setRenderer; a translucent view keeps an alpha channel. */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent)
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLContextClientVersion(2);
        if (translucent)
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        else
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
    }
}
