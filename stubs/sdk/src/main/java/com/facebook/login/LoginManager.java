/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * logInWithReadPermissions starts the Facebook login screen. The person on it answers RESULT_OK with
 * the id of the account that logged in (extra EXTRA_USER_ID), RESULT_CANCELED when he leaves, or
 * another code with EXTRA_ERROR when the login fails.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.action.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.extra.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.login.extra.USER_ID";
    public static final String EXTRA_ERROR = "com.facebook.login.extra.ERROR";
    public static final int REQUEST_CODE = 0xFB01;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                // A success stores no current access token here, as the SDK would.
                if (resultCode == Activity.RESULT_OK && userId != null)
                    callback.onSuccess(new LoginResult(new AccessToken(userId)));
                else if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else
                    callback.onError(new FacebookException(data == null ? "login failed" : data.getStringExtra(EXTRA_ERROR)));
            }
        });
    }

    /**
     * Starts an intent for ACTION_LOGIN that only an activity registered for it answers; the SDK
     * opens its own login screen or the Facebook app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
