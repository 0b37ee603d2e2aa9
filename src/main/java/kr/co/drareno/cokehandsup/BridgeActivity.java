/*
 * Turns a tapped push notification into the screen it points to. It logs an analytics event and
 * reads the tag extra set by the messaging service, then opens the dialog screen for tag 001 or
 * the web screen for tag 003 and closes itself. Any other tag opens nothing.
 */
package kr.co.drareno.cokehandsup;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Utils;

public class BridgeActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a transparent background, so the bridge shows nothing while it hands
        // off.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Bundle bundle = new Bundle();
        bundle.putString("item_name", "push_launch");
        Utils.setAnalyticsEvent(this, "push_launch", bundle);

        String tag = getIntent().getStringExtra("cokehandsup.extra.tag");
        
        if(tag.equals("001")) {
            String title = getIntent().getStringExtra("cokehandsup.extra.title");
            String msg = getIntent().getStringExtra("cokehandsup.extra.message");

            Intent intent = new Intent(this, DialogActivity.class);
            // An empty or missing title falls back to the app name.
            intent.putExtra("cokehandsup.extra.title", (title == null || title.isEmpty()) ? getString(R.string.app_name) : title);
            intent.putExtra("cokehandsup.extra.message", msg);
            intent.putExtra("cokehandsup.extra.already_exec", getIntent().getBooleanExtra("cokehandsup.extra.already_exec", false));

            startActivity(intent);
        }else if(tag.equals("003")) {
            // This is started from the application context rather than the activity, and a start
            // from that context needs FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(getApplicationContext(), SubWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cokehandsup.extra.url", getIntent().getStringExtra("cokehandsup.extra.url"));
            startActivity(intent);
        }
        // This runs for every tag, so the bridge does not stay on the back stack.
        finish();
    }
}
