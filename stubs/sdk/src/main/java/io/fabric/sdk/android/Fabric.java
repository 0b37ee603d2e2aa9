/* Stand-in for the Twitter Kit on Fabric (sign-in and share service), which no registry serves: only the members the app calls. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits;

    public static void with(Context context, Kit... kitList) {
        kits = Arrays.asList(kitList);
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        if (kits != null)
            for (Kit kit : kits)
                if (type.isInstance(kit))
                    return type.cast(kit);
        return null;
    }
}
