package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

/**
 * Preference keys, ranges and defaults for the floating bottom navigation.
 */
public final class FloatingNavSettings {
    public static final String KEY = "floating_bottom_nav";
    public static final boolean DEFAULT = false;

    public static final String KEY_ALPHA_PERCENT = "floating_nav_alpha_percent";
    public static final String KEY_SCALE_PERCENT = "floating_nav_scale_percent";

    public static final int MIN_ALPHA_PERCENT = 0;
    public static final int MAX_ALPHA_PERCENT = 100;
    public static final int DEFAULT_ALPHA_PERCENT = 50;

    public static final int MIN_SCALE_PERCENT = 10;
    public static final int MAX_SCALE_PERCENT = 200;
    public static final int DEFAULT_SCALE_PERCENT = 50;

    private FloatingNavSettings() {}

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }

    public static int clampAlpha(int value) {
        return ReadAllSettings.clamp(value, MIN_ALPHA_PERCENT, MAX_ALPHA_PERCENT);
    }

    public static int clampScale(int value) {
        return ReadAllSettings.clamp(value, MIN_SCALE_PERCENT, MAX_SCALE_PERCENT);
    }

    /**
     * Stored values outside the range are clamped; a non-int value gives the default.
     */
    public static int alphaPercent(SharedPreferences prefs) {
        return ReadAllSettings.readInt(prefs, KEY_ALPHA_PERCENT, DEFAULT_ALPHA_PERCENT, MIN_ALPHA_PERCENT, MAX_ALPHA_PERCENT);
    }

    public static int scalePercent(SharedPreferences prefs) {
        return ReadAllSettings.readInt(prefs, KEY_SCALE_PERCENT, DEFAULT_SCALE_PERCENT, MIN_SCALE_PERCENT, MAX_SCALE_PERCENT);
    }
}
