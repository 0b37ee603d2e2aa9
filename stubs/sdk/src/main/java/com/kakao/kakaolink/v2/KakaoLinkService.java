/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.kakaolink.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kakao.message.template.TemplateParams;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import org.json.JSONObject;

import java.util.Map;

/** Hands a message to KakaoTalk, which the user then sends to the chat he picks. */
public class KakaoLinkService {
    public static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";
    /** The message template as JSON text. */
    public static final String EXTRA_TEMPLATE = "com.kakao.kakaolink.extra.TEMPLATE";
    /** The server callback arguments as a JSON object text. */
    public static final String EXTRA_ARGS = "com.kakao.kakaolink.extra.ARGS";
    public static final int KAKAO_TALK_NOT_INSTALLED = -1;

    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public void sendDefault(Context context, TemplateParams templateParams, Map<String, String> serverCallbackArgs,
                            ResponseCallback<KakaoLinkResponse> callback) {
        try {
            context.getPackageManager().getPackageInfo(KAKAO_TALK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onFailure(new ErrorResult(KAKAO_TALK_NOT_INSTALLED, "KakaoTalk is not installed."));
            return;
        }
        // Builds the intent locally and reports success as soon as KakaoTalk is started, while the
        // Kakao SDK first sends the template to its server and calls back later.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(KAKAO_TALK_PACKAGE)
                .putExtra(EXTRA_TEMPLATE, templateParams.toJSONObject().toString());
        if (serverCallbackArgs != null)
            intent.putExtra(EXTRA_ARGS, new JSONObject(serverCallbackArgs).toString());
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callback.onSuccess(new KakaoLinkResponse());
    }
}
