/*
 * setPoint and setPositiveButton only store values, and onCreate reads them when the dialog is
 * first shown, so both must be called before show.
 */
package kr.co.drareno.cokehandsup.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.drareno.cokehandsup.R;

/**
 * Run-complete popup with the points earned. Only its button closes it, so the caller's listener
 * always runs.
 */
public class Custom2Dialog extends Dialog {
    private int point;
    private String buttonText;
    private View.OnClickListener buttonListener;

    public Custom2Dialog(Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_run_complete);

        TextView pointText = (TextView) findViewById(R.id.tv_run_point);
        // A point of 0 or less shows the no-point text; 30 fills the point string's placeholder
        // with 30.
        pointText.setText(point > 0 ? getContext().getString(R.string.run_complete_point, point)
                : getContext().getString(R.string.run_complete_no_point));

        Button button = (Button) findViewById(R.id.btn_run_confirm);
        // Without a text, the button keeps the layout's own label.
        if (buttonText != null)
            button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the listener runs after this dialog is closing and can show
                // another dialog or finish the activity.
                dismiss();
                if (buttonListener != null)
                    buttonListener.onClick(v);
            }
        });
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        buttonText = text;
        buttonListener = listener;
    }
}
