/* Stand-in for the Facebook SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    /** What the share screen is handed. */
    public abstract Bundle toBundle();
}
