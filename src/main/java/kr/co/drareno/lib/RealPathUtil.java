/*
 * Passes both arguments straight to AbUtils.getRealImagePath, so its result and its handling of
 * null are exactly those of that method.
 */
package kr.co.drareno.lib;

import android.app.Activity;
import android.net.Uri;

/**
 * File path behind a content or file Uri picked by the user.
 */
public class RealPathUtil {

    public static String getRealPath(Activity activity, Uri uri) {
        return AbUtils.getRealImagePath(activity, uri);
    }
}
