/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
