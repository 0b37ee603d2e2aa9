/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    public static void e(Throwable throwable) {
        Log.e("KakaoSDK", String.valueOf(throwable.getMessage()), throwable);
    }
}
