/*
 * Messages are handled on the main looper, so any thread may send them. mLoadingDialogContainer
 * must be set first, or handling 0 or 1 throws NullPointerException. Other codes are ignored.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/** Shows (message 1) or hides (message 0) the loading indicator on the UI thread. */
public class LoadingDialogHandler extends Handler {
    public View mLoadingDialogContainer;

    public LoadingDialogHandler(Activity activity) {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1)
            mLoadingDialogContainer.setVisibility(View.VISIBLE);
        else if (msg.what == 0)
            mLoadingDialogContainer.setVisibility(View.GONE);
    }
}
