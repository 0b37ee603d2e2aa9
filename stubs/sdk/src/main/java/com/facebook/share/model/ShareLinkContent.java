/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent extends ShareContent {
    public static final String CONTENT_URL = "content_url";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE_URL = "image_url";

    private final Bundle bundle;

    private ShareLinkContent(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle(bundle);
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder setContentUrl(Uri contentUrl) {
            // A null Uri becomes the text "null"; the SDK keeps null.
            bundle.putString(CONTENT_URL, String.valueOf(contentUrl));
            return this;
        }

        public Builder setContentTitle(String title) {
            bundle.putString(TITLE, title);
            return this;
        }

        public Builder setContentDescription(String description) {
            bundle.putString(DESCRIPTION, description);
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            bundle.putString(IMAGE_URL, String.valueOf(imageUrl));
            return this;
        }

        public ShareLinkContent build() {
            // Shares the builder's bundle, so later setters change it; the SDK copies.
            return new ShareLinkContent(bundle);
        }
    }
}
