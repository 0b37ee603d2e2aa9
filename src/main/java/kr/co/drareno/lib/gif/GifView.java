/*
 * The constructor decodes the resource named by the layout's src attribute into a Movie, once.
 * onDraw picks the frame from the time elapsed since the first draw, scales it to fill the view,
 * and invalidates itself to keep animating while playing. stop only clears the flag, so the next
 * draw shows the first frame and no further redraw is requested.
 */
package kr.co.drareno.lib.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays the GIF named by the layout's android:src, looping, until stop() is called.
 */
public class GifView extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Movie movie;
    private long startTime;
    private boolean playing;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing src gives 0, which leaves movie null, so the view draws nothing.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (resId != 0) {
            InputStream in = context.getResources().openRawResource(resId);
            movie = Movie.decodeStream(in);
            playing = movie != null;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) return;
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) startTime = now;
        // A zero duration falls back to 1000 ms so the modulo never divides by zero. For example,
        // 2500 ms into a 1000 ms movie shows the frame at 500 ms.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(playing ? (int) ((now - startTime) % duration) : 0);
        canvas.save();
        // Width and height scale separately, so the GIF's aspect ratio is not kept. Math.max
        // avoids dividing by a zero size.
        canvas.scale((float) getWidth() / Math.max(1, movie.width()), (float) getHeight() / Math.max(1, movie.height()));
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) invalidate();
    }
}
