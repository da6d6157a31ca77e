package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

/**
 * Switch for the typing-status block; opt-in, so a null store or a missing key means off.
 */
public final class TypingStatusSettings {
    public static final String KEY = "typing_status_hidden";
    public static final boolean DEFAULT = false;

    private TypingStatusSettings() {
    }

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }
}
