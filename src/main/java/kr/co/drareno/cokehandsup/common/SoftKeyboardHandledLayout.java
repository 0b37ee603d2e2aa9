/*
 * onMeasure compares the height proposed now with the height from the last layout. keyboardShown
 * remembers the last event, so each show or hide is reported once however many measure passes
 * follow.
 */
package kr.co.drareno.cokehandsup.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root layout of a screen with adjustResize: the soft keyboard shrinks it and hiding the keyboard
 * gives the height back, so a change of the measured height tells the listener which happened.
 */
public class SoftKeyboardHandledLayout extends FrameLayout {

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    private SoftKeyboardVisibilityChangeListener listener;
    private boolean keyboardShown;

    public SoftKeyboardHandledLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        // getHeight is 0 before the first layout, so the first measure never fires an event.
        if (listener != null && actualHeight > 0 && actualHeight != proposedHeight) {
            // For example, 1800 with 1000 proposed counts as a show, and a later change from 1000
            // to 1800 counts as a hide; any shrink or growth of the height is read this way.
            if (actualHeight > proposedHeight && !keyboardShown) {
                keyboardShown = true;
                listener.onSoftKeyboardShow();
            } else if (actualHeight < proposedHeight && keyboardShown) {
                keyboardShown = false;
                listener.onSoftKeyboardHide();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
