package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

/**
 * Persistent switch for the profile WXID pill.
 */
public final class WxidSettings {
    public static final String KEY = "show_friend_wxid";
    public static final boolean DEFAULT = true;

    private WxidSettings() { }

    /**
     * A null store or a missing preference falls back to the default.
     */
    public static boolean enabled(SharedPreferences preferences) {
        // A null store counts as enabled, so the pill shows unless the setting was turned off.
        return preferences == null || preferences.getBoolean(KEY, DEFAULT);
    }
}
