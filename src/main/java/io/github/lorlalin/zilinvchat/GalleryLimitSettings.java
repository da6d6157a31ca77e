/*
 * Reads from the module's local preferences whether the more-than-nine-images gallery option is
 * on.
 */
package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class GalleryLimitSettings {
    public static final String KEY = "allow_more_than_nine_images";
    public static final boolean DEFAULT = true;
    public static final int TARGET_CAP = 99;

    private GalleryLimitSettings() {}

    public static boolean enabled(SharedPreferences preferences) {
        // A null preferences object counts as enabled, the same as DEFAULT.
        return preferences == null || preferences.getBoolean(KEY, DEFAULT);
    }
}
