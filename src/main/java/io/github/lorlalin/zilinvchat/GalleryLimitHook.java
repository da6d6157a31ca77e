/*
 * Raises the photo-selection cap on three WeChat gallery screens by rewriting integer extras in
 * the Intent that opens them. patchOutgoing filters a launch by caller and target, and
 * patchBeforeCreate repeats the edit on the gallery activity's own Intent; both hand off to
 * patchIntent, which turns each limit-like integer key holding 9 into CAP and adds
 * max_select_count when it is absent. onActivityResumed only reads the extras back and logs what
 * the screen received, once per activity instance, using the weak-keyed reported set. Any
 * exception inside the patch or the diagnostic is logged by its type and swallowed.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Patches known gallery limits carried in the Intent extras of WeChat's gallery screens.
 *
 * We only modify a current image-selection cap (9) and the module's generic high cap.
 */
public final class GalleryLimitHook {
    private static final String TAG = "ZilinVchat";
    private static final String WECHAT = "com.tencent.mm";
    private static final String GALLERY_PREFIX = "com.tencent.mm.plugin.gallery.ui.";
    private static final String GENERIC_CAP_KEY = "max_select_count";
    private static final int CAP = 99;

    /**
     * Activities whose diagnostic line has already been logged; weak keys let a finished activity
     * drop out without explicit removal.
     */
    private static final Set<Activity> reported =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private GalleryLimitHook() {}

    /**
     * A cheap prefix test runs first, then an exact match, so other classes in the same gallery
     * package are left alone.
     */
    private static boolean isGallery(String className) {
        if (className == null || !className.startsWith(GALLERY_PREFIX)) return false;
        return className.equals(GALLERY_PREFIX + "GalleryEntryUI") ||
                className.equals(GALLERY_PREFIX + "AlbumPreviewUI") ||
                className.equals(GALLERY_PREFIX + "ImagePreviewUI");
    }

    /**
     * Runs for an activity about to start another: both the caller and the Intent's explicit
     * component must belong to WeChat, and an implicit Intent with no component is ignored.
     */
    public static void patchOutgoing(Activity caller, Intent intent) {
        if (caller == null || intent == null || !WECHAT.equals(caller.getPackageName())) return;
        ComponentName component = intent.getComponent();
        if (component == null || !WECHAT.equals(component.getPackageName())) return;
        String target = component.getClassName();
        if (!isGallery(target)) return;

        // Callers whose lowercase class name contains ".sns.", "avatar", "headimg" or ".story."
        // are skipped and their limit is left unpatched.
        String callerName = caller.getClass().getName();
        if (isNonChatCaller(callerName)) {
            Log.i(TAG, "GALLERY_LIMIT_SKIP_NON_CHAT screen=" + shortName(target));
            return;
        }
        patchIntent(intent, "launch", shortName(target));
    }

    /**
     * Catches Intents that were not patched at launch; running after patchOutgoing changes nothing
     * more, because values already at CAP no longer equal 9 and max_select_count is already
     * present.
     */
    public static void patchBeforeCreate(Activity activity) {
        if (activity == null || !WECHAT.equals(activity.getPackageName())) return;
        String name = activity.getClass().getName();
        if (!isGallery(name)) return;
        patchIntent(activity.getIntent(), "beforeCreate", shortName(name));
    }

    public static void onActivityResumed(Activity activity) {
        if (activity == null || !isGallery(activity.getClass().getName())) return;
        // add returns false for an instance already seen, so pausing and resuming the same screen
        // logs only once.
        if (!reported.add(activity)) return;
        String screen = shortName(activity.getClass().getName());
        Intent intent = activity.getIntent();
        if (intent == null) return;
        try {
            int keys = 0;
            int compatible = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Iterator<String> iterator = extras.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!looksLikeSelectionLimit(key)) continue;
                    Object value = extras.get(key);
                    // Only Integer values count, here and in patchIntent; a limit stored as a long
                    // or a string is neither counted nor patched.
                    if (!(value instanceof Integer)) continue;
                    keys++;
                    // compatible counts keys already at CAP, so patchedCountKeys equal to
                    // countKeys means every limit-like key arrived raised; genericCap logs -1 when
                    // that key is absent.
                    if ((Integer) value == CAP) compatible++;
                }
            }
            Log.i(TAG, "GALLERY_LIMIT_VISIBLE screen=" + screen +
                    " countKeys=" + keys +
                    " patchedCountKeys=" + compatible +
                    " genericCap=" + intent.getIntExtra(GENERIC_CAP_KEY, -1));
        } catch (Throwable throwable) {
            Log.w(TAG, "GALLERY_LIMIT_DIAGNOSTIC_FAILED type=" +
                    throwable.getClass().getSimpleName());
        }
    }

    private static boolean isNonChatCaller(String caller) {
        if (caller == null) return false;
        String value = caller.toLowerCase(Locale.ROOT);
        return value.contains(".sns.") ||
                value.contains("avatar") ||
                value.contains("headimg") ||
                value.contains(".story.");
    }

    /**
     * A key matches only when its lowercase form names both a subject (select, image, photo,
     * media) and a bound (max, limit): "max_select_count" matches, while "select_mode" and
     * "max_width" do not.
     */
    private static boolean looksLikeSelectionLimit(String key) {
        if (key == null) return false;
        String value = key.toLowerCase(Locale.ROOT);
        return (value.contains("select") || value.contains("image") || value.contains("photo") ||
                value.contains("media")) && (value.contains("max") || value.contains("limit"));
    }

    private static void patchIntent(Intent intent, String stage, String screen) {
        if (intent == null) return;
        try {
            int matchingKeys = 0;
            int changed = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Iterator<String> iterator = extras.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!looksLikeSelectionLimit(key)) continue;
                    Object value = extras.get(key);
                    if (!(value instanceof Integer)) continue;
                    matchingKeys++;
                    // Only the exact value 9 is rewritten; any other value, such as 1, is counted
                    // as a matching key but left unchanged.
                    if ((Integer) value == 9) {
                        intent.putExtra(key, CAP);
                        changed++;
                        Log.i(TAG, "GALLERY_LIMIT_KEY_PATCHED key=" + sanitizeKey(key));
                    }
                }
            }

            boolean insertedGeneric = false;
            // The generic key is added only if missing, so an existing value of any size is kept;
            // because it also passes looksLikeSelectionLimit, a later pass counts it as a matching
            // key.
            if (!intent.hasExtra(GENERIC_CAP_KEY)) {
                intent.putExtra(GENERIC_CAP_KEY, CAP);
                insertedGeneric = true;
            }

            Log.i(TAG, "GALLERY_LIMIT_ATTEMPT stage=" + stage + " screen=" + screen +
                    " matchingIntKeys=" + matchingKeys +
                    " changed=" + changed +
                    " genericInserted=" + insertedGeneric +
                    " targetCap=" + CAP);
            // Zero means the Intent carried no limit-like integer key before the generic one was
            // added.
            if (matchingKeys == 0) {
                Log.i(TAG, "GALLERY_LIMIT_NO_KNOWN_CAP stage=" + stage + " screen=" + screen);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "GALLERY_LIMIT_PATCH_FAILED type=" +
                    throwable.getClass().getSimpleName());
        }
    }

    /**
     * Keys longer than 80 characters are cut to their first 80 before logging; shorter keys pass
     * through whole.
     */
    private static String sanitizeKey(String key) {
        return key.length() > 80 ? key.substring(0, 80) : key;
    }

    /**
     * Keeps the part after the last dot, e.g. "com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI"
     * becomes "AlbumPreviewUI"; a name with no dot is returned whole.
     */
    private static String shortName(String name) {
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(index + 1);
    }
}
