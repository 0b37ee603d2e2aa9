/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * show() starts the Facebook share screen with the content in its extras. The person on it answers
 * RESULT_OK with the id of the post (extra EXTRA_POST_ID), RESULT_CANCELED when he leaves, or another
 * code with EXTRA_ERROR when the post fails.
 */
public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.action.SHARE";
    public static final String EXTRA_POST_ID = "com.facebook.share.extra.POST_ID";
    public static final String EXTRA_ERROR = "com.facebook.share.extra.ERROR";
    public static final int REQUEST_CODE = 0xFB02;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK)
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                else if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else
                    callback.onError(new FacebookException(data == null ? "share failed" : data.getStringExtra(EXTRA_ERROR)));
            }
        });
    }

    /**
     * Starts an intent for ACTION_SHARE that only an activity registered for that action answers;
     * the SDK opens the Facebook app or a web dialog.
     */
    public void show(ShareContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtras(content.toBundle()), REQUEST_CODE);
    }
}
