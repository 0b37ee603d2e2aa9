/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

public class UserManagement {
    /** Error code of a request made without an open session. */
    public static final int SESSION_CLOSED = -401;

    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    /** Answers with the profile of the account whose session is open. */
    public void me(MeV2ResponseCallback callback) {
        // Answers at once from the kept account, while the Kakao SDK fetches the profile from its
        // server.
        MeV2Response account = Session.getCurrentSession().getAccount();
        if (account == null)
            callback.onSessionClosed(new ErrorResult(SESSION_CLOSED, "session is closed"));
        else
            callback.onSuccess(account);
    }
}
