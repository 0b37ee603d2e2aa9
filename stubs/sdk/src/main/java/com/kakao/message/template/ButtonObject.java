/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.message.template;

import org.json.JSONObject;

public class ButtonObject {
    private final JSONObject json = new JSONObject();

    public ButtonObject(String title, LinkObject link) {
        TemplateParams.put(json, "title", title);
        TemplateParams.put(json, "link", link.toJSONObject());
    }

    JSONObject toJSONObject() {
        return json;
    }
}
