package kr.co.drareno.cokehandsup.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Logs in with Facebook (type 1) or Kakao (type 2) and reports the account id.
 */
public class SnsLoginManager {

    public interface LoginCompletionListener {
        /** loginError 0 is success. */
        void onLoginCompletion(int loginType, String loginId, int loginError);
    }

    /** The page's function to call with the result. */
    public String loginCompleteScript = "";

    protected final Activity activity;
    protected LoginCompletionListener listener;

    public SnsLoginManager(Activity activity) {
        this.activity = activity;
    }

    public void setLoginCompletionListener(LoginCompletionListener listener) {
        this.listener = listener;
    }

    public void login(int loginType) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
