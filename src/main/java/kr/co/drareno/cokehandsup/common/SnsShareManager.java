/*
 * Builds a share from a JSON object and hands it to the matching SDK: a KakaoLink feed message, a
 * Facebook link dialog, or the tweet composer. The String overloads are for calls off the UI
 * thread: they parse first, drop bad JSON with a log line, and post the real work to the UI
 * thread. Facebook share results come back only if the host activity forwards onActivityResult
 * here. Results are only logged, and only a Kakao failure reaches the user.
 */
package kr.co.drareno.cokehandsup.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Shares to Kakao, Facebook and Twitter. The share's JSON (the page's, or the server's answer to
 * ReqShareSns*) gives title, msg, img_url and link_url; Twitter takes hash_tag and msg.
 */
public class SnsShareManager {

    /** The uploaded image a share points at. */
    public static class ShareUrlInfo {
        /**
         * Only path is read in this class, by the Twitter share.
         */
        public String url;
        public String path;
        public int imgWidth;
        public int imgHeight;
    }

    protected final Activity activity;

    /**
     * Owned by this manager and tied to shareDialog once, in the constructor.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private final ShareDialog shareDialog;

    public SnsShareManager(Activity activity) {
        this.activity = activity;

        shareDialog = new ShareDialog(activity);
        // Registered once here, so every later show reports to this same callback; a cancel is
        // ignored.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Utils.Log("facebook share Success\n" + result.toString());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Utils.Log("facebook share error\n" + error.toString());
            }
        });
    }

    /** The page's JSON, on the bridge thread. */
    public void shareKakaoWithJson(String json) {
        // Parsed on the calling thread so that malformed input returns before anything is posted.
        final JSONObject obj = parse(json);
        if (obj == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // obj is a JSONObject, so this resolves to the JSONObject overload rather than
                // calling itself again.
                shareKakaoWithJson(obj);
            }
        });
    }

    /** The page's JSON, on the bridge thread. */
    public void shareFacebookWithJson(String json) {
        final JSONObject obj = parse(json);
        if (obj == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareFacebookWithJson(obj);
            }
        });
    }

    /** Sends a KakaoLink feed message; a failure is shown as a toast. */
    public void shareKakaoWithJson(JSONObject json) {
        // optString gives the empty string for a missing key, so a share without link_url still
        // builds, with empty web and mobile URLs.
        String linkUrl = json.optString("link_url");
        FeedTemplate template = FeedTemplate
                .newBuilder(ContentObject.newBuilder(
                        json.optString("title"),
                        json.optString("img_url"),
                        LinkObject.newBuilder().setWebUrl(linkUrl).setMobileWebUrl(linkUrl).build())
                        .setDescrption(json.optString("msg"))
                        .build())
                .build();

        // The send is asynchronous; success is only logged.
        KakaoLinkService.getInstance().sendDefault(activity, template, null, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Toast.makeText(activity.getApplicationContext(), errorResult.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
                Utils.Log("kakao share sent");
            }
        });
    }

    /** Shows the Facebook share dialog with a link; its result comes back through onActivityResult. */
    public void shareFacebookWithJson(JSONObject json) {
        // Missing keys become empty strings, and Uri.parse of those gives empty Uris, not null.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(json.optString("link_url")))
                .setContentTitle(json.optString("title"))
                .setContentDescription(json.optString("msg"))
                .setImageUrl(Uri.parse(json.optString("img_url")))
                .build();

        shareDialog.show(linkContent);
    }

    /** Opens the tweet composer with hash_tag and msg, and the saved image behind the FileProvider. */
    public void shareTwitterWithJson(JSONObject json, ShareUrlInfo info) {
        TweetComposer.Builder builder = new TweetComposer.Builder(activity);

        // hash_tag leads and msg follows after a space: hash_tag #a with msg hi gives "#a hi".
        // Without hash_tag, the text starts with that space.
        String text = json.optString("hash_tag");
        if (json.has("msg"))
            text += " " + json.optString("msg");
        builder.text(text);

        // No image is attached when info or its path is null.
        if (info != null && info.path != null) {
            File file = new File(info.path);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                builder.image(FileProvider.getUriForFile(activity, "kr.co.drareno.cokehandsup.provider", file));
            } else {
                builder.image(Uri.fromFile(file));
            }
        }

        builder.show();
    }

    /** True when the result was the Facebook share dialog's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null on malformed JSON; the String overloads use that to stop early.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Utils.Log("SnsShareManager, bad share data: " + json);
            return null;
        }
    }
}
