/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK, KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, KAKAO_ACCOUNT, KAKAO_LOGIN_ALL
}
