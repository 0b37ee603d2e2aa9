/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONObject;

public class ContentObject {
    private final JSONObject json;

    private ContentObject(JSONObject json) {
        this.json = json;
    }

    public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
        return new Builder(title, imageUrl, link);
    }

    JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final JSONObject json = new JSONObject();

        Builder(String title, String imageUrl, LinkObject link) {
            TemplateParams.put(json, "title", title);
            TemplateParams.put(json, "image_url", imageUrl);
            TemplateParams.put(json, "link", link.toJSONObject());
        }

        public Builder setDescrption(String description) {
            TemplateParams.put(json, "description", description);
            return this;
        }

        public ContentObject build() {
            return new ContentObject(json);
        }
    }
}
