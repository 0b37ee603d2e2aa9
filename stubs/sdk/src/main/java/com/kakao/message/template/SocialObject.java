/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONObject;

public class SocialObject {
    private final JSONObject json;

    private SocialObject(JSONObject json) {
        this.json = json;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder setLikeCount(int count) {
            TemplateParams.put(json, "like_count", count);
            return this;
        }

        public Builder setCommentCount(int count) {
            TemplateParams.put(json, "comment_count", count);
            return this;
        }

        public Builder setSharedCount(int count) {
            TemplateParams.put(json, "shared_count", count);
            return this;
        }

        public SocialObject build() {
            return new SocialObject(json);
        }
    }
}
