/*
 * Inflated from layout XML through its two-argument constructor, it passes the attributes on and
 * adds nothing to ImageButton's drawing or input handling.
 */
package kr.co.drareno.cokehandsup.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An image button of the camera screens. */
public class RotateImageButton extends ImageButton {

    public RotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
