/*
 * Makes the host's album and image preview screens default to sending original images.
 * patchOutgoing sets the send_raw_img extra on intents that launch those screens.
 * onActivityResumed sets the same extra on the resumed screen's own intent, then searches its view
 * tree for a checkbox labelled as original and checks it. The search runs on every global layout
 * and on a self-reposting timer, and stops working once the box is confirmed checked. The timer
 * removes the listener and forgets the window after detach or destroy. Two weak sets record which
 * decor views are being watched and which are done.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class OriginalImageHook {
    private static final String TAG = "ZilinVchat";
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALBUM = "com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI";
    private static final String PREVIEW = "com.tencent.mm.plugin.gallery.ui.ImagePreviewUI";
    private static final String ORIGINAL_EXTRA = "send_raw_img";
    private static final int MAX_VISITS = 1_600;
    private static final long CHECK_PERIOD_MS = 1_300L;
    private static final long LOG_PERIOD_MS = 16_000L;

    /**
     * Ensures one listener and one timer per decor view across repeated resumes. Weak keys let a
     * dropped window leave the set even if cleanup never runs.
     */
    private final Set<View> observed = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Views whose box was confirmed checked, so later layouts and ticks skip the scan.
     */
    private final Set<View> handled = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Changes only intents started from the host package whose explicit component names one of the
     * two gallery screens. An implicit intent has no component and is left as is.
     */
    public static void patchOutgoing(Activity activity, Intent intent) {
        if (activity == null || intent == null || !WECHAT.equals(activity.getPackageName())) return;
        String current = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (!isSupportedGallery(current)) return;
        try {
            // Returns early when the extra is already true, so the log line appears only when the
            // extra is changed.
            if (intent.getBooleanExtra(ORIGINAL_EXTRA, false)) return;
            intent.putExtra(ORIGINAL_EXTRA, true);
            Log.i(TAG, "ORIGINAL_INTENT_PATCHED screen=" + shortName(current));
        } catch (Throwable t) {
            Log.w(TAG, "ORIGINAL_INTENT_PATCH_FAILED type=" + t.getClass().getSimpleName());
        }
    }

    /**
     * before records the incoming value for the log. observed.add returns false for a root that is
     * already watched, so a repeated resume neither logs again nor adds a second listener.
     */
    public void onActivityResumed(Activity activity) {
        String screen = activity.getClass().getName();
        if (!isSupportedGallery(screen)) return;
        Intent intent = activity.getIntent();
        boolean before = false;
        try {
            if (intent != null) {
                before = intent.getBooleanExtra(ORIGINAL_EXTRA, false);
                if (!before) intent.putExtra(ORIGINAL_EXTRA, true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "ORIGINAL_GALLERY_INTENT_FAILED type=" + t.getClass().getSimpleName());
        }
        final View root = activity.getWindow() == null ? null
            : activity.getWindow().getDecorView();
        if (!(root instanceof ViewGroup) || !observed.add(root)) return;
        Log.i(TAG, "ORIGINAL_GALLERY_OPEN screen=" + shortName(screen)
            + " incomingRawFlag=" + before);
        // A one-element array lets the lambda update the last log time. The not-found message
        // appears at most once per 16 s per window.
        final long[] lastLogAt = new long[] {0L};
        final Runnable scan = () -> {
            if (handled.contains(root) || !root.isAttachedToWindow()) return;
            try {
                // Each scan gets a fresh budget, capping the walk at 1600 views.
                CompoundButton box = findOriginalCheckbox(root, new int[] {MAX_VISITS});
                if (box != null) {
                    boolean alreadyChecked = box.isChecked();
                    if (!alreadyChecked) {
                        // performClick runs first so the screen's own click handling fires.
                        // setChecked is a fallback when the click leaves the box unchecked. The
                        // root is marked handled only if the box ends up checked, so a failed
                        // attempt is retried on the next layout or tick.
                        box.performClick();
                        if (!box.isChecked()) box.setChecked(true);
                    }
                    if (box.isChecked()) {
                        handled.add(root);
                        Log.i(TAG, alreadyChecked
                            ? "ORIGINAL_UI_ALREADY_CHECKED"
                            : "ORIGINAL_UI_CHECKED");
                    }
                    return;
                }
                long now = SystemClock.uptimeMillis();
                if (now - lastLogAt[0] >= LOG_PERIOD_MS) {
                    lastLogAt[0] = now;
                    Log.i(TAG, "ORIGINAL_UI_CHECKBOX_NOT_FOUND screen=" + shortName(screen));
                }
            } catch (Throwable t) {
                Log.w(TAG, "ORIGINAL_UI_SCAN_FAILED type=" + t.getClass().getSimpleName());
            }
        };
        final ViewTreeObserver.OnGlobalLayoutListener listener = scan::run;
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        // The first tick comes after 300 ms. While attached and not destroyed, the timer keeps
        // reposting every 1.3 s even after the box is handled, to notice teardown, but it skips
        // the scan. Once the view is gone it stops and cleans up, so a later resume can watch the
        // window again.
        root.postDelayed(new Runnable() {
            @Override public void run() {
                if (root.isAttachedToWindow() && !activity.isDestroyed()) {
                    if (!handled.contains(root)) scan.run();
                    root.postDelayed(this, CHECK_PERIOD_MS);
                    return;
                }
                // Only a live observer is touched, since a dead one throws on removal.
                if (root.getViewTreeObserver().isAlive()) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                observed.remove(root);
                handled.remove(root);
            }
        }, 300L);
    }

    private static boolean isSupportedGallery(String screen) {
        return ALBUM.equals(screen) || PREVIEW.equals(screen);
    }

    private static String shortName(String screen) {
        if (screen == null) return "unknown";
        int dot = screen.lastIndexOf('.');
        return dot < 0 ? screen : screen.substring(dot + 1);
    }

    /**
     * Depth-first walk that shares one decrementing budget through the recursion. Hidden views and
     * their subtrees are skipped. A CompoundButton with a matching label is returned directly,
     * while a plain TextView with a matching label asks findCompanionCheckbox for a nearby box.
     */
    private static CompoundButton findOriginalCheckbox(View view, int[] budget) {
        if (view == null || --budget[0] < 0 || !view.isShown()) return null;
        if (view instanceof CompoundButton && isOriginalLabel(((CompoundButton) view).getText())) {
            return (CompoundButton) view;
        }
        if (view instanceof TextView && !(view instanceof CompoundButton)
            && isOriginalLabel(((TextView) view).getText())) {
            CompoundButton box = findCompanionCheckbox((TextView) view);
            if (box != null) return box;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && budget[0] > 0; i++) {
                CompoundButton box = findOriginalCheckbox(group.getChildAt(i), budget);
                if (box != null) return box;
            }
        }
        return null;
    }

    /**
     * Climbs up to three parents from the label and stops at any group taller than 110 dp or
     * holding more than 12 children. A box is returned only when exactly one visible
     * CompoundButton sits in the group, so an ambiguous row yields null.
     */
    private static CompoundButton findCompanionCheckbox(TextView label) {
        View current = label;
        for (int depth = 0; depth < 3 && current.getParent() instanceof ViewGroup; depth++) {
            current = (View) current.getParent();
            ViewGroup group = (ViewGroup) current;
            if (group.getHeight() > dp(current, 110) || group.getChildCount() > 12) break;
            Candidate found = new Candidate();
            searchCompoundButtons(group, new int[] {100}, found);
            if (found.count == 1) return found.first;
        }
        return null;
    }

    /**
     * Stops once two buttons are seen, because the caller only needs to know whether there is
     * exactly one. Each group search gets a 100-view budget.
     */
    private static void searchCompoundButtons(
        View view,
        int[] budget,
        Candidate found
    ) {
        if (view == null || --budget[0] < 0 || !view.isShown() || found.count > 1) return;
        if (view instanceof CompoundButton) {
            found.count++;
            found.first = (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && budget[0] > 0; i++) {
                searchCompoundButtons(group.getChildAt(i), budget, found);
            }
        }
    }

    /**
     * Trims the text, then matches it exactly against four fixed labels, with the English ones
     * compared ignoring case.
     */
    private static boolean isOriginalLabel(CharSequence raw) {
        if (raw == null) return false;
        String value = raw.toString().trim();
        return "原图".equals(value) || "发送原图".equals(value)
            || "Original".equalsIgnoreCase(value)
            || "Original quality".equalsIgnoreCase(value);
    }

    /**
     * Rounds to the nearest pixel. For example, 110 dp at density 2.75 gives 302.5 + 0.5, which is
     * 303 px.
     */
    private static int dp(View v, int value) {
        return (int) (value * v.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Mutable holder so the recursion can report the match count and the last button found.
     */
    private static final class Candidate {
        int count;
        CompoundButton first;
    }
}
