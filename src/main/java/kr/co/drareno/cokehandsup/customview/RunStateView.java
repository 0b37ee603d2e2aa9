/*
 * Draws a filled bar behind its own text. setRunDistance turns two decimal strings into a fraction
 * from 0 to 1, kept in progress, and sets the label. onDraw then paints that fraction of the
 * view's current width before the text is drawn.
 */
package kr.co.drareno.cokehandsup.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Run progress: "current m / target m" over a bar filled by the share of the target run so far.
 */
public class RunStateView extends TextView {
    private final Paint barPaint = new Paint();
    private float progress;

    public RunStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0xE0, 0x05, 0x1C));
    }

    /**
     * The bar spans at most displayWidth pixels; current beyond target fills it.
     */
    public void setRunDistance(String target, String current, int displayWidth) {
        // Both strings must be plain integers, or parseInt throws NumberFormatException before
        // anything is changed.
        int targetNum = Integer.parseInt(target);
        int currentNum = Integer.parseInt(current);
        // The cast to float avoids integer division. For example, 300 of 1000 gives 0.3, 1500 of
        // 1000 caps at 1, and a target of 0 or less gives 0 rather than dividing by zero.
        progress = targetNum <= 0 ? 0 : Math.min(1f, (float) currentNum / targetNum);
        setMaxWidth(displayWidth);
        setText(current + "m / " + target + "m");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is drawn before super.onDraw so the text lands on top of it.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), barPaint);
        super.onDraw(canvas);
    }
}
