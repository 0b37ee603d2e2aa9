/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONObject;

public class LinkObject {
    private final JSONObject json;

    private LinkObject(JSONObject json) {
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

        public Builder setWebUrl(String webUrl) {
            TemplateParams.put(json, "web_url", webUrl);
            return this;
        }

        public Builder setMobileWebUrl(String mobileWebUrl) {
            TemplateParams.put(json, "mobile_web_url", mobileWebUrl);
            return this;
        }

        public Builder setAndroidExecutionParams(String params) {
            TemplateParams.put(json, "android_execution_params", params);
            return this;
        }

        public Builder setIosExecutionParams(String params) {
            TemplateParams.put(json, "ios_execution_params", params);
            return this;
        }

        public LinkObject build() {
            return new LinkObject(json);
        }
    }
}
