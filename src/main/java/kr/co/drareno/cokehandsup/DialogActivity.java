/*
 * Shows a title, a message and labelled buttons in a dialog-styled screen, all taken from intent
 * extras. A button whose label extra is empty or absent is hidden. With no ok label, a second
 * confirm button stays as the layout defines it, and tapping it opens the main screen unless the
 * caller said the app was already running. Every button closes the dialog.
 */
package kr.co.drareno.cokehandsup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity implements View.OnClickListener {
    private String title;
    private String message;
    private String okText;
    private String cancelText;

    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    private Button confirm2Button;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_layout);

        // Touches outside the window do not close it.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        title = intent.getStringExtra("cokehandsup.extra.title");
        message = intent.getStringExtra("cokehandsup.extra.message");
        okText = intent.getStringExtra("cokehandsup.extra.ok");
        cancelText = intent.getStringExtra("cokehandsup.extra.cancel");

        titleView = findViewById(R.id.tv_dialog_title);
        messageView = findViewById(R.id.tv_dialog_msg);
        confirmButton = findViewById(R.id.btn_dialog_confirm);
        cancelButton = findViewById(R.id.btn_dialog_cancel);
        confirm2Button = findViewById(R.id.btn_dialog_confirm2);

        titleView.setText(title);
        messageView.setText(message);

        if(okText == null || okText.length() == 0){
            confirmButton.setVisibility(View.GONE);
        }else{
            // Three spaces on each side widen the label.
            confirmButton.setText("   " + okText + "   ");
            confirmButton.setOnClickListener(this);

            // When the ok button is shown, the second confirm button is hidden, so at most one of
            // the two confirm buttons appears.
            confirm2Button.setVisibility(View.GONE);
        }

        if(cancelText == null || cancelText.length() == 0){
            cancelButton.setVisibility(View.GONE);
        }else {
            cancelButton.setText("   " + cancelText + "   ");
            cancelButton.setOnClickListener(this);

            cancelButton.setVisibility(View.VISIBLE);
        }

        // This is set in every case and only matters when the button is left visible.
        confirm2Button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_dialog_confirm:
                finish();
                break;
            case R.id.btn_dialog_cancel:
                finish();
                break;
            case R.id.btn_dialog_confirm2:
                // A missing extra counts as already running, so the main screen opens only when
                // the sender passed false explicitly.
                boolean alreadyExec = getIntent().getBooleanExtra("cokehandsup.extra.already_exec", true);
                if(!alreadyExec) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                }
                finish();
                break;
        }
    }
}
