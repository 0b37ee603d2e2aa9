/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
