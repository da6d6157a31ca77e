/*
 * Defines the preference keys, defaults and allowed ranges for the mark-all-read button. It also
 * reads each stored value, clamped into its range.
 */
package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class ReadAllSettings {
    public static final String KEY = "mark_all_read_enabled";
    public static final boolean DEFAULT = false;

    public static final String KEY_ALPHA_PERCENT = "mark_all_read_alpha_percent";
    public static final String KEY_SCALE_PERCENT = "mark_all_read_scale_percent";
    public static final String KEY_RIGHT_DP = "mark_all_read_right_margin_dp";
    public static final String KEY_BOTTOM_DP = "mark_all_read_bottom_margin_dp";

    public static final int MIN_ALPHA_PERCENT = 0;
    public static final int MAX_ALPHA_PERCENT = 100;
    public static final int DEFAULT_ALPHA_PERCENT = 50;

    /**
     * Percent of normal size. ReadAllButtonPlacement reclamps with these bounds, and above 100 it
     * reserves margin for the growth.
     */
    public static final int MIN_SCALE_PERCENT = 10;
    public static final int MAX_SCALE_PERCENT = 200;
    public static final int DEFAULT_SCALE_PERCENT = 100;

    public static final int MIN_RIGHT_DP = 0;
    public static final int MAX_RIGHT_DP = 400;
    public static final int DEFAULT_RIGHT_DP = 12;

    public static final int MIN_BOTTOM_DP = 0;
    public static final int MAX_BOTTOM_DP = 800;
    public static final int DEFAULT_BOTTOM_DP = 108;

    private ReadAllSettings() {}

    /**
     * Null preferences mean disabled, unlike OriginalImageSettings, where null means enabled.
     */
    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY, DEFAULT);
    }

    /**
     * For example, clamp(250, 10, 200) is 200. If minimum exceeds maximum, the result is minimum.
     */
    public static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A stored value of another type makes getInt throw ClassCastException, and the method then
     * falls back to the default. Out-of-range values are clamped, so a stored scale of 5 reads as
     * 10.
     */
    static int readInt(
        SharedPreferences prefs,
        String key,
        int defaultValue,
        int minimum,
        int maximum
    ) {
        try {
            return prefs == null
                ? defaultValue
                : clamp(prefs.getInt(key, defaultValue), minimum, maximum);
        } catch (ClassCastException ignored) {
            return defaultValue;
        }
    }

    public static int alphaPercent(SharedPreferences prefs) {
        return readInt(
            prefs, KEY_ALPHA_PERCENT, DEFAULT_ALPHA_PERCENT,
            MIN_ALPHA_PERCENT, MAX_ALPHA_PERCENT);
    }

    public static int scalePercent(SharedPreferences prefs) {
        return readInt(
            prefs, KEY_SCALE_PERCENT, DEFAULT_SCALE_PERCENT,
            MIN_SCALE_PERCENT, MAX_SCALE_PERCENT);
    }

    public static int rightDp(SharedPreferences prefs) {
        return readInt(
            prefs, KEY_RIGHT_DP, DEFAULT_RIGHT_DP,
            MIN_RIGHT_DP, MAX_RIGHT_DP);
    }

    public static int bottomDp(SharedPreferences prefs) {
        return readInt(
            prefs, KEY_BOTTOM_DP, DEFAULT_BOTTOM_DP,
            MIN_BOTTOM_DP, MAX_BOTTOM_DP);
    }
}
