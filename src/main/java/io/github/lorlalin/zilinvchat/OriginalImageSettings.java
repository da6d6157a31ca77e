/*
 * Reads whether original images are the default. Null preferences and a missing key both give
 * true.
 */
package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class OriginalImageSettings {
    public static final String KEY = "default_original_image";
    public static final boolean DEFAULT = true;

    private OriginalImageSettings() {}

    public static boolean enabled(SharedPreferences preferences) {
        return preferences == null || preferences.getBoolean(KEY, DEFAULT);
    }
}
