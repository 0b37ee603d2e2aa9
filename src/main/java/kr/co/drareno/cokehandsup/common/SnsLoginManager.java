/*
 * Starts a social login on the UI thread and reports one result to the listener as login type,
 * account id and error code. Facebook results arrive through the callback registered on
 * callbackManager. Kakao results arrive through a session callback; once the session opens, it
 * requests the user's profile and stores its nickname and image before reporting. The host
 * activity must pass its onActivityResult to this manager, or the explicit login screens never
 * report back.
 */
package kr.co.drareno.cokehandsup.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logs in with Facebook (type 1) or Kakao (type 2) and reports the account id.
 */
public class SnsLoginManager {

    /**
     * Called once per login attempt with the type that was asked for (1 or 2); on any error the id
     * is the empty string.
     */
    public interface LoginCompletionListener {
        /** loginError 0 is success. */
        void onLoginCompletion(int loginType, String loginId, int loginError);
    }

    /** loginError when the user left the Facebook login screen. */
    public static final int LOGIN_CANCELLED = -1;
    /** loginError when the login failed; a failed Kakao profile request reports Kakao's own error code. */
    public static final int LOGIN_FAILED = -2;

    /** The page's function to call with the result. */
    public String loginCompleteScript = "";

    /** The Kakao profile of the last login: nickname without emoji, and profile image. */
    public String userName;
    public String profileImagePath;

    /**
     * Used to reach the UI thread, to start the login screens, and as the toast's application
     * context.
     */
    protected final Activity activity;
    protected LoginCompletionListener listener;

    private KakaoSessionCallback sessionCallback;
    /**
     * Shared by every Facebook login callback; onActivityResult hands Facebook results to it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public SnsLoginManager(Activity activity) {
        this.activity = activity;
    }

    public void setLoginCompletionListener(LoginCompletionListener listener) {
        this.listener = listener;
    }

    /** Called on the page's bridge thread too: the login screens start from the UI thread. */
    public void login(final int loginType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Types other than 1 and 2 are ignored, so the listener never hears back for them.
                if (loginType == 1)
                    loginFacebook();
                else if (loginType == 2)
                    loginKakao();
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Kakao session takes its login results, the callback manager the Facebook ones.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        // Returns false when neither SDK took the result, so the activity can still handle its own
        // request codes.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no listener set the result is dropped, so set the listener before calling login.
     */
    private void report(int loginType, String loginId, int loginError) {
        if (listener != null)
            listener.onLoginCompletion(loginType, loginId, loginError);
    }

    // kakao
    /** Leaves the session once it answers, so that it hears only the logins this manager starts. */
    private class KakaoSessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            Utils.Log("onSessionOpened()");
            Session.getCurrentSession().removeCallback(this);
            // The account id and name come from this profile request, not from the session;
            // KakaoMeCallback reports the result.
            UserManagement.getInstance().me(new KakaoMeCallback());
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if(exception != null) {
                Logger.e(exception);
            }
            Utils.Log("onSessionOpenFailed()");
            Session.getCurrentSession().removeCallback(this);
            // A failed session open reports LOGIN_FAILED with an empty id, not Kakao's own code.
            report(2, "", LOGIN_FAILED);
        }
    }

    private class KakaoMeCallback extends MeV2ResponseCallback {
        @Override
        public void onSuccess(MeV2Response response){
            // Both fields are overwritten on each successful Kakao login and left as they were on
            // failure, so they can still hold an earlier account's values.
            profileImagePath = response.getProfileImagePath();
            String userId = String.valueOf(response.getId());

            // The class covers high surrogates from D83C upward and every low surrogate, so
            // supplementary characters from U+1F000 up are removed. For example, U+1F600 is D83D
            // DE00 and vanishes, while BMP symbols stay.
            Pattern emoPattern = Pattern.compile("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]+"); // match emoji
            // The nickname must be non-null here, since Pattern.matcher throws
            // NullPointerException on null. After stripping, the name may be empty.
            Matcher emoMatcher = emoPattern.matcher(response.getNickname());
            userName = emoMatcher.replaceAll("");

            Utils.Log("kakao profileUrl : " + profileImagePath);
            Utils.Log("kakao userId : " + userId);
            Utils.Log("kakao userName : " + userName);
            report(2, userId, 0);
        }

        @Override
        public void onSessionClosed(ErrorResult errorResult) {
            Utils.Log("requestKakaoMe() onSessionClosed() " + errorResult.toString());
            // Reports Kakao's own error code, so loginError can be any nonzero value, not only the
            // two constants.
            report(2, "", errorResult.getErrorCode());
        }

        @Override
        public void onFailure(ErrorResult errorResult) {
            // -777 gets a user-facing toast; every other error code is only logged.
            if(errorResult.getErrorCode() == -777) {
                Toast.makeText(activity.getApplicationContext(), "카카오톡 서버의 네트워크가 불안정합니다. 잠시 후 다시 시도해주세요", Toast.LENGTH_SHORT).show();
            }
            else {
                Utils.Log("requestKakaoMe() onFailure() " + errorResult.toString());
            }
            report(2, "", errorResult.getErrorCode());
        }
    }

    /**
     * One KakaoSessionCallback is created lazily and reused across calls. checkAndImplicitOpen
     * first tries to reopen from a stored token; if the session is then not closed, the callback
     * reports the outcome and no explicit login is started.
     */
    private void loginKakao() {
        Utils.Log("loginKakao()");
        if(sessionCallback == null) {
            sessionCallback = new KakaoSessionCallback();
        }
        // Added before checkAndImplicitOpen so that an open from a stored token is heard by the
        // callback.
        Session.getCurrentSession().addCallback(sessionCallback);
        Session.getCurrentSession().checkAndImplicitOpen();

        if (!Session.getCurrentSession().isClosed()) {
            return;
        }

        // Explicit login with the KAKAO_TALK_EXCLUDE_NATIVE_LOGIN auth type; its result comes back
        // through onActivityResult.
        Session.getCurrentSession().open(AuthType.KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, activity);
    }

    // facebook
    /**
     * Registers a new login callback on every call, then requests the email and public_profile
     * read permissions. The result comes back through onActivityResult to callbackManager.
     */
    private void loginFacebook() {
        Utils.Log("loginFacebook");

        LoginManager loginManager = LoginManager.getInstance();

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Utils.Log("facebook login(success), userid:" + loginResult.getAccessToken().getUserId());
                // The id is the Facebook user id on the new access token; Facebook logins set
                // neither userName nor profileImagePath.
                report(1, loginResult.getAccessToken().getUserId(), 0);
            }

            @Override
            public void onCancel() {
                // Cancel and error both report an empty id, with LOGIN_CANCELLED or LOGIN_FAILED.
                report(1, "", LOGIN_CANCELLED);
            }

            @Override
            public void onError(FacebookException error) {
                Utils.Log("facebook login(error)\n" + error.toString());
                report(1, "", LOGIN_FAILED);
            }
        });

        // The login screen's result returns through the activity's onActivityResult, which must
        // reach onActivityResult here for the callback above to run.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }
}
