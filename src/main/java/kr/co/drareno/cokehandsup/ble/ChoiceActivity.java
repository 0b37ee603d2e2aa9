/*
 * Wires both buttons to this activity's onClick, which tells them apart by view id. The point
 * field is read only when give is pressed, so its text at that moment is what gets sent.
 */
package kr.co.drareno.cokehandsup.ble;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;

/**
 * Chooses the side of a point gift: give starts SenderActivity with the point typed in, receive
 * starts ReceiverActivity.
 */
public class ChoiceActivity extends BaseActivity implements View.OnClickListener {

    private EditText pointInput;

    @Override protected void onCreate ( Bundle savedInstanceState )
    {
        super .onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_choice );

        pointInput = (EditText) findViewById ( R.id.edt_point );
        findViewById ( R.id.btn_give ).setOnClickListener ( this );
        findViewById ( R.id.btn_receive ).setOnClickListener ( this );
    }

    @Override public void onClick ( View v )
    {
        switch ( v.getId () ) {
            case R.id.btn_give: {
                // The field takes digits only (at most 6), so an empty field is the only other case.
                String point = pointInput.getText ().toString ();
                Intent intent = new Intent ( this, SenderActivity.class );
                // An empty field sends 0, and typed "250" sends the int 250 under the key point.
                // Six digits at most keeps the value under Integer.MAX_VALUE, so parseInt cannot
                // overflow here.
                intent.putExtra ( "point", point.isEmpty () ? 0 : Integer.parseInt ( point ) );
                startActivity ( intent );
                break;
            }
            case R.id.btn_receive:
                // Receiving needs no input, so this intent carries no extras.
                startActivity ( new Intent ( this, ReceiverActivity.class ) );
                break;
        }
    }
}
