/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * The login session of this device. open() starts the Kakao login screen; the person on it answers
 * RESULT_OK with the account that logged in (extra EXTRA_ACCOUNT, a MeV2Response), or leaves it.
 * The account is kept, as the service keeps its token, until close().
 */
public class Session {
    public static final String ACTION_LOGIN = "com.kakao.auth.action.LOGIN";
    public static final String EXTRA_AUTH_TYPE = "com.kakao.auth.extra.AUTH_TYPE";
    public static final String EXTRA_ACCOUNT = "com.kakao.auth.extra.ACCOUNT";
    public static final int REQUEST_CODE = 0xCA01;

    private static final Session currentSession = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    /**
     * Held in memory only, so a new process starts closed, while the Kakao SDK keeps its tokens
     * across restarts.
     */
    private MeV2Response account;

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens from the kept account, if any; returns whether it did. */
    public boolean checkAndImplicitOpen() {
        if (account == null)
            return false;
        notifyOpened();
        return true;
    }

    public boolean isClosed() {
        return account == null;
    }

    /**
     * Only starts an activity for ACTION_LOGIN with authType as an extra, while the Kakao SDK
     * itself picks KakaoTalk or web login from authType.
     */
    public void open(AuthType authType, Activity activity) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_AUTH_TYPE, authType.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE)
            return false;
        MeV2Response loggedIn = data == null ? null : (MeV2Response) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (resultCode == Activity.RESULT_OK && loggedIn != null) {
            account = loggedIn;
            notifyOpened();
        } else {
            KakaoException exception = new KakaoException(resultCode == Activity.RESULT_CANCELED
                    ? "login cancelled" : "login failed");
            for (ISessionCallback callback : new ArrayList<>(callbacks))
                callback.onSessionOpenFailed(exception);
        }
        return true;
    }

    /** Logs out: forgets the account. */
    public void close() {
        account = null;
    }

    /** The account of the open session, null when closed. */
    public MeV2Response getAccount() {
        return account;
    }

    private void notifyOpened() {
        for (ISessionCallback callback : new ArrayList<>(callbacks))
            callback.onSessionOpened();
    }
}
