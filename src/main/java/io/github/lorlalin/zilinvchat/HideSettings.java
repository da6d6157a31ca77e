/*
 * Describes the four entries that can be hidden on WeChat's "Me" page through index-aligned
 * arrays, and maps on-screen labels back to those indexes.
 */
package io.github.lorlalin.zilinvchat;

import android.content.SharedPreferences;

public final class HideSettings {
    public static final String REMOTE_GROUP = "zilin_hide_me_v1";
    public static final String LOCAL_PREFS = "zilin_local_settings";

    /**
     * KEYS, TITLES, DESCRIPTIONS and DEFAULTS share one index per feature, so an entry added to
     * one array must go into all four at the same position.
     */
    public static final String[] KEYS = {
            "hide_moments", "hide_works", "hide_stickers", "hide_shop_cards"
    };

    public static final String[] TITLES = {
            "朋友圈", "作品", "表情", "小店与卡包"
    };

    public static final String[] DESCRIPTIONS = {
            "隐藏「我的」页面中的朋友圈入口",
            "隐藏「我的」页面中的作品入口",
            "隐藏「我的」页面中的表情入口",
            "隐藏「我的」页面中的小店与卡包入口"
    };

    /**
     * Only the shop-and-cards entry, index 3, is hidden by default.
     */
    public static final boolean[] DEFAULTS = {false, false, false, true};

    private HideSettings() {}

    /**
     * feature must be 0 to 3, or the array lookup throws ArrayIndexOutOfBoundsException; null
     * preferences fall back to DEFAULTS.
     */
    public static boolean enabled(SharedPreferences preferences, int feature) {
        return preferences == null ? DEFAULTS[feature] : preferences.getBoolean(KEYS[feature], DEFAULTS[feature]);
    }

    /**
     * Labels are trimmed before comparison; feature 3 also accepts shorter Chinese variants and
     * "Cards & Offers" in any case, and a null or unknown label gives -1.
     */
    public static int featureForLabel(String label) {
        if (label == null) return -1;
        String clean = label.trim();
        if ("朋友圈".equals(clean)) return 0;
        if ("作品".equals(clean)) return 1;
        if ("表情".equals(clean)) return 2;
        if ("小店与卡包".equals(clean) || "卡包".equals(clean) || "卡券".equals(clean) ||
                "Cards & Offers".equalsIgnoreCase(clean)) return 3;
        return -1;
    }
}
