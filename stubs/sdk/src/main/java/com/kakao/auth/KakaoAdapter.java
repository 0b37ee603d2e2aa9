/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
