package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class VoiceForwardSettings {
    public static final String KEY = "voice_forward_probe_enabled";
    public static final boolean DEFAULT = false;

    private VoiceForwardSettings() {
    }

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }
}
