package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class VoiceDurationSpoofSettings {
    public static final String KEY_ENABLED = "voice_duration_spoof_enabled";
    public static final String KEY_SECONDS = "voice_duration_spoof_seconds";
    public static final int DEFAULT_SECONDS = 10;

    private VoiceDurationSpoofSettings() {
    }

    public static boolean enabled(SharedPreferences preferences) {
        return preferences != null && preferences.getBoolean(KEY_ENABLED, false);
    }

    public static int seconds(SharedPreferences preferences) {
        try {
            int value = preferences == null ? DEFAULT_SECONDS : preferences.getInt(KEY_SECONDS, DEFAULT_SECONDS);
            return valid(value) ? value : DEFAULT_SECONDS;
        } catch (Throwable ignored) {
            return DEFAULT_SECONDS;
        }
    }

    public static int parse(String raw) {
        if (raw == null) return -1;
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 2) return -1;
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') return -1;
        }
        try {
            int parsed = Integer.parseInt(value);
            return valid(parsed) ? parsed : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static boolean valid(int seconds) {
        return seconds >= 1 && seconds <= 60;
    }
}
