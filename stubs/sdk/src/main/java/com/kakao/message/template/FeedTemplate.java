/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTemplate extends TemplateParams {
    private final JSONObject json;

    private FeedTemplate(JSONObject json) {
        this.json = json;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    @Override
    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final JSONObject json = new JSONObject();
        private final JSONArray buttons = new JSONArray();

        Builder(ContentObject content) {
            put(json, "object_type", "feed");
            put(json, "content", content.toJSONObject());
        }

        public Builder setSocial(SocialObject social) {
            put(json, "social", social.toJSONObject());
            return this;
        }

        public Builder addButton(ButtonObject button) {
            buttons.put(button.toJSONObject());
            return this;
        }

        public FeedTemplate build() {
            if (buttons.length() > 0)
                put(json, "buttons", buttons);
            return new FeedTemplate(json);
        }
    }
}
