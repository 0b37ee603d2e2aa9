package kr.co.drareno.cokehandsup.common;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Shares to Kakao, Facebook and Twitter.
 */
public class SnsShareManager {

    /** The uploaded image a share points at. */
    public static class ShareUrlInfo {
        public String url;
        public String path;
        public int imgWidth;
        public int imgHeight;
    }

    protected final Activity activity;

    public SnsShareManager(Activity activity) {
        this.activity = activity;
    }

    public void shareKakaoWithJson(String json) {
    }

    public void shareFacebookWithJson(String json) {
    }

    public void shareKakaoWithJson(JSONObject json) {
    }

    public void shareFacebookWithJson(JSONObject json) {
    }

    public void shareTwitterWithJson(JSONObject json, ShareUrlInfo info) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
