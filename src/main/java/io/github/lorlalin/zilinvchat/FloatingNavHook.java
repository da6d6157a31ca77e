package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Lifts the launcher's bottom tab bar out of its layout into the content frame as a rounded card
 * over the pages. The bar and its tabs are moved, not replaced, so each tab keeps its own click
 * handling.
 */
final class FloatingNavHook {
    private static final String TAG = "ZilinVchat";
    // Upper bound on views visited per tree scan, as in ZilinModule.
    private static final int SCAN_BUDGET = 2_500;
    private static final String[] TABS = {"微信", "通讯录", "发现", "我"};
    private static final int ALL_TABS = (1 << TABS.length) - 1;
    private static final Set<View> floated = Collections.newSetFromMap(new WeakHashMap<>());

    private FloatingNavHook() {}

    static void onLauncherResumed(Activity activity, int scalePercent, int alphaPercent) {
        try {
            View[] bar = {null};
            tabMask(activity.getWindow().getDecorView(), new int[]{SCAN_BUDGET}, bar);
            if (bar[0] == null) { Log.i(TAG, "NAV_FLOAT_SKIPPED reason=bar_not_found"); return; }
            View view = bar[0];
            // A later resume finds the bar already floating and leaves it as it is.
            if (floated.contains(view)) return;
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout) || !(view.getParent() instanceof ViewGroup)) { Log.i(TAG, "NAV_FLOAT_SKIPPED reason=no_content_frame"); return; }
            float density = activity.getResources().getDisplayMetrics().density;
            int height = view.getLayoutParams() != null && view.getLayoutParams().height > 0 ? view.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
            int margin = Math.round(16 * density);
            params.setMargins(margin, 0, margin, margin);
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFFF7F7F7);
            card.setCornerRadius(24 * density);
            ((ViewGroup) view.getParent()).removeView(view);
            view.setBackground(card);
            view.setClipToOutline(true);
            view.setElevation(8 * density);
            // Scaled about the bottom centre, not clamped: a large bar may pass the screen's edges.
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                v.setPivotX((right - left) / 2f);
                v.setPivotY(bottom - top);
            });
            view.setScaleX(scalePercent / 100f);
            view.setScaleY(scalePercent / 100f);
            view.setAlpha(alphaPercent / 100f);
            ((FrameLayout) content).addView(view, params);
            floated.add(view);
            Log.i(TAG, "NAV_FLOAT_APPLIED scalePercent=" + scalePercent + " alphaPercent=" + alphaPercent);
        } catch (Throwable t) {
            Log.w(TAG, "NAV_FLOAT_FAILED kind=" + t.getClass().getSimpleName(), t);
        }
    }

    /**
     * Returns which tab labels lie under view, one bit per label; the first group whose children
     * together hold all four, none holding them alone, is the bar.
     */
    private static int tabMask(View view, int[] remaining, View[] bar) {
        if (view == null || --remaining[0] < 0) return 0;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            for (int i = 0; i < TABS.length; i++) if (text != null && TABS[i].equals(text.toString().trim())) return 1 << i;
            return 0;
        }
        if (!(view instanceof ViewGroup)) return 0;
        ViewGroup group = (ViewGroup) view;
        int mask = 0;
        for (int index = 0; index < group.getChildCount() && remaining[0] > 0 && bar[0] == null; index++) {
            mask |= tabMask(group.getChildAt(index), remaining, bar);
        }
        if (bar[0] == null && mask == ALL_TABS) bar[0] = group;
        return mask;
    }
}
