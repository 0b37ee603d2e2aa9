/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONObject;

public abstract class TemplateParams {
    /** The template as KakaoTalk receives it. */
    public abstract JSONObject toJSONObject();

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
