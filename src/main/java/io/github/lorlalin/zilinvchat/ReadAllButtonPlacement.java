/*
 * Clamps a read-all button margin so the button, when scaled around its centre, stays inside the
 * root.
 */
package io.github.lorlalin.zilinvchat;

final class ReadAllButtonPlacement {
    private ReadAllButtonPlacement() {}

    static int clampMarginPx(int requestedPx, int rootSpan, int buttonSpan, int scalePercent) {
        int value = Math.max(0, requestedPx);
        if (rootSpan <= 0 || buttonSpan <= 0) return value;

        int scale = ReadAllSettings.clamp(
            scalePercent,
            ReadAllSettings.MIN_SCALE_PERCENT,
            ReadAllSettings.MAX_SCALE_PERCENT);
        float scaleFactor = scale / 100.0F;
        // A 100 px button at scale 150 grows by ceil(100*0.5/2) = 25 px per side. With a root span
        // of 500, the margin is clamped into 25..375.
        int growth = (int) Math.ceil(buttonSpan * (scaleFactor - 1.0F) / 2.0F);
        int minimum = Math.max(0, growth);
        int maximum = Math.max(minimum, rootSpan - buttonSpan - minimum);
        return Math.max(minimum, Math.min(maximum, value));
    }
}
