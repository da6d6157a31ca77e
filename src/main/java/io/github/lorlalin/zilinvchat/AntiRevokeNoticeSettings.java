package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

/**
 * Switch for the anti-revoke notice; opt-in, so a null store or a missing key means off.
 */
public final class AntiRevokeNoticeSettings {
    public static final String KEY = "anti_revoke_notice_enabled";
    public static final boolean DEFAULT = false;

    private AntiRevokeNoticeSettings() {
    }

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }
}
