package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

/**
 * Switch for anti-revoke; opt-in, so a null store or a missing key means off.
 */
public final class AntiRevokeSettings {
    public static final String KEY = "anti_revoke_enabled";
    public static final boolean DEFAULT = false;

    private AntiRevokeSettings() {
    }

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }
}
