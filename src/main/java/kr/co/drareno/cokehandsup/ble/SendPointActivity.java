/*
 * Lets the user pick a gift recipient by nickname and hands that member back to the activity that
 * started it. Confirm hides the keyboard, rejects a blank nickname and sends a ReqFindNick with
 * the trimmed text; the reply arrives in onSubmit. A match that is not blocked is returned as the
 * "target" extra with RESULT_OK and the screen closes. A blocked match only shows an alert and
 * keeps the screen open.
 */
package kr.co.drareno.cokehandsup.ble;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.lib.AbClient;

/**
 * 닉네임으로 포인트 선물 대상을 찾는 화면
 */
public class SendPointActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "point" extra, 0 when the caller sent none.
     */
    private int point;

    private EditText nicknameInput;

    @Override protected void onCreate ( Bundle savedInstanceState )
    {
        super .onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_send_point );

        // Report analytics
        Bundle eventData = new Bundle ();
        eventData.putString ( "item_name", "SendPoint" );
        Utils.setAnalyticsEvent ( this, "activity_sendpoint", eventData );

        Intent intent = getIntent ();
        point = intent.getIntExtra ( "point", 0 );

        findViewById ( R.id.iv_back ).setOnClickListener ( this );
        findViewById ( R.id.ll_confirm ).setOnClickListener ( this );

        nicknameInput = (EditText) findViewById ( R.id.edt_nickname );
    }

    @Override public void onBackPressed ()
    {
        // Finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED.
        finish ();
    }

    @Override public void onClick ( View v )
    {
        switch ( v.getId () ) {
            case R.id.iv_back:
                onBackPressed ();
                break;
            case R.id.ll_confirm:
                submitNickname ();
                break;
        }
    }

    private void submitNickname ()
    {
        // 키보드 내리기
        Utils.HideSoftKeyboard ( mContext, nicknameInput );

        // The check is made on the raw text but the request gets the trimmed text, so leading or
        // trailing spaces never reach the server.
        String nick = nicknameInput.getText ().toString ();
        if ( Utils.IsNullSpace ( nick ) ) {
            Utils.Alert ( this, getString ( R.string.please_input_nickname ), (DialogInterface.OnClickListener) null );
            return;
        }

        Client.ReqFindNick req = new Client.ReqFindNick ();
        req.memNick = nick.trim ();
        startSubmit ( req );
    }

    private void returnTarget ( String target )
    {
        // The caller reads the recipient from the "target" key, so the key name must match on both
        // sides.
        Intent intent = new Intent ();
        intent.putExtra ( "target", target );
        setResult ( Activity.RESULT_OK, intent );
        finish ();
    }

    @Override public void onSubmit ( AbClient.Req req, final AbClient.Res res )
    {
        super .onSubmit ( req, res );

        // 서버 에러 처리
        if ( res.err != 1 ) {
            if ( res.err == 0 ) {
                if ( !res.errMsg.isEmpty () ) {
                    Utils.Alert ( this, res.errMsg, new DialogInterface.OnClickListener () {
                        @Override public void onClick ( DialogInterface dialog, int which ) {
                        }
                    } );
                }
            }
            else if ( res.err != 200 ) {
                Utils.Alert ( this, getString ( R.string.server_error ), new DialogInterface.OnClickListener () {
                    @Override public void onClick ( DialogInterface dialog, int which ) {
                    }
                } );
            }
            return;
        }

        if ( req instanceof Client.ReqFindNick ) {
            Client.ResFindNick findNickRes = (Client.ResFindNick) res;
            Utils.Log ( "findNickRes.findMemSeq => " + findNickRes.findMemSeq );
            Utils.Log ( "findNickRes.isBlocked => " + findNickRes.isBlocked );

            // 차단된 회원에게는 포인트 선물 불가
            if ( findNickRes.isBlocked ) {
                // The member sequence is put in front of the dont_give_point text, and the screen
                // stays open so another nickname can be tried.
                Utils.Alert ( this, findNickRes.findMemSeq + getString ( R.string.dont_give_point ), (DialogInterface.OnClickListener) null );
            }
            else {
                returnTarget ( findNickRes.findMemSeq );
            }
            return;
        }
    }

}
