/*
 * Shows the result of a point-earning request that is sent as soon as the screen opens. onCreate
 * reads the starting balance from the launching intent, displays it and submits a
 * Client.ReqRegPoint through the base activity's client. The response comes back in onSubmit,
 * which adds the earned points to that balance and logs an analytics event, or retries and finally
 * gives up with an alert. basePoint is the state the two steps share, and either the back or the
 * confirm button closes the screen.
 */
package kr.co.drareno.cokehandsup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.lib.AbClient;

public class ScanCompleteActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shows the running total; it is assigned in onCreate before the request starts, so onSubmit
     * can write to it.
     */
    TextView pointView;
    /**
     * Balance passed in by the caller, kept as a string and parsed only when the earned points are
     * added to it.
     */
    String basePoint = "0";

    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {

        super.onSubmit(req, res);

        // err 1 is handled as success, 0 as a refusal that carries its own message, and any other
        // value as a failed call.
        if(res.err == 1) {
            // Activity +++
            if (req instanceof Client.ReqRegPoint) {
                Client.ResRegPoint resData = (Client.ResRegPoint) res;
                ((TextView)findViewById(R.id.tv_gift_point)).setText(""+resData.point);
                // For example, a starting balance of "120" and 30 earned points shows 150.
                pointView.setText(""+(Integer.parseInt(basePoint) + resData.point));
                // 적립 성공 시 Analytics 통계 남기기
                Bundle bundle = new Bundle();
                bundle.putString("item_name","logoscan");
                Utils.setAnalyticsEvent(ScanCompleteActivity.this,"activity_logoscan_complete",bundle);
            }
            // Activity ---
        } else if(res.err == 0){
            // Common +++
            if(!res.errMsg.isEmpty()) {
                // The alert has an empty handler, so the screen stays open after a refusal.
                Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            // Common ---
        } else {
            // Common +++
            if (req instanceof Client.ReqRegPoint) {
                // The retry count lives on the request object itself, so the same instance is
                // resubmitted and counts across attempts; the cast relies on ReqRegPoint being a
                // Client.CommonReq.
                Client.CommonReq tmpReq = (Client.CommonReq) req;
                if (tmpReq.retryCnt < Client.RETRY_MAX) {
                    tmpReq.retryCnt++;
                    startSubmit(req);
                } else {
                    // 포인트 적립 실패
                    Utils.setReserveSavingPoint(this, 3,
                            Utils.getTodayDate(this), "");
                    // Once retries run out, the failure has just been recorded with code 3 (the
                    // pointCd sent in onCreate) and today's date; dismissing this alert closes the
                    // screen.
                    Utils.Alert(this, getString(R.string.comm_err_for_point), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
                // Returning here keeps a failed point request from also getting the generic server
                // error alert below.
                return;
            }
            // Within this branch, a status of 200 is the only one that shows no alert.
            if (res.err != 200) {
                Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
            // Common ---
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Must run first, because BaseActivity.onCreate installs the client that startSubmit below
        // uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_complete);

        // Variables +++
        basePoint = getIntent().getStringExtra("cokehandsup.extra.point");
        // A missing or empty extra falls back to "0" so the later addition has a number to parse.
        if(basePoint == null || basePoint.isEmpty()) basePoint = "0";
        pointView = (TextView)findViewById(R.id.tv_point);
        pointView.setText(basePoint);
        // Variables ---

        findViewById(R.id.iv_back).setOnClickListener(this);
        // Both buttons share this activity as their listener and are told apart in onClick.
        findViewById(R.id.ll_confirm).setOnClickListener(this);

        // Init +++
        // 포인트 적립 API 요청
        Client.ReqRegPoint reqData = new Client.ReqRegPoint();
        reqData.pointCd = "3";
        // The call returns at once; the outcome arrives later in onSubmit.
        startSubmit(reqData);
        // Init ---

    }

    @Override
    public void onClick(View view) {
        // Back and confirm fall through to the same case, so either one just finishes the
        // activity.
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.ll_confirm:
                // 버튼 클릭 시 종료
                finish();
                break;
        }
    }
}
