package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ZilinModule extends XposedModule {
    private static final String TAG = "ZilinVchat";
    private static final String WECHAT = "com.tencent.mm";
    private static final String VOICE_MENU_TAG = "zilin_voice_forward_demo";
    private static final long POLL_MS = 1_200L;
    private static final int COLLAPSED_HEIGHT_PX = 1;
    // Upper bound on views visited per tree scan.
    private static final int SCAN_BUDGET = 2_500;
    private static final Map<View, OriginalRowState> collapsedRows = new WeakHashMap<>();

    private SharedPreferences remotePreferences;
    private final Set<View> observed = Collections.newSetFromMap(new WeakHashMap<>());
    private final OriginalImageHook originalImageHook = new OriginalImageHook();
    private volatile boolean[] enabledFeatures = HideSettings.DEFAULTS.clone();
    private final Set<String> audioPathsHooked = new HashSet<>();
    private final ThreadLocal<Object> playbackMessage = new ThreadLocal<>();
    private static long lastLongPress;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        Log.i(TAG, "ZilinVchat v1.0.0: module loaded");
        try {
            remotePreferences = getRemotePreferences("zilin_hide_me_v1");
            Log.i(TAG, "REMOTE_PREFS_OPEN_OK");
        } catch (Throwable error) {
            Log.e(TAG, "REMOTE_PREFS_OPEN_FAILED default:card_only", error);
        }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        try {
            if (remotePreferences == null) {
                try { remotePreferences = getRemotePreferences("zilin_hide_me_v1"); Log.i(TAG, "REMOTE_PREFS_RETRY_OK"); } catch (Throwable retry) { Log.w(TAG, "REMOTE_PREFS_RETRY_FAILED", retry); }
            }
            boolean[] features = HideSettings.DEFAULTS.clone();
            for (int i = 0; i < features.length; i++) try { features[i] = HideSettings.enabled(remotePreferences, i); } catch (Throwable t) { Log.w(TAG, "REMOTE_PREFS_READ_FAILED " + HideSettings.KEYS[i], t); }
            enabledFeatures = features;
            Log.i(TAG, "ENTRY_HIDE_CONFIG meMoments=" + features[0] + " works=" + features[1] + " stickers=" + features[2] + " cards=" + features[3]);
            boolean anyFeatureEnabled = false; for (boolean enabled : features) anyFeatureEnabled |= enabled;
            boolean wxidEnabled; try { wxidEnabled = WxidSettings.enabled(remotePreferences); } catch (Throwable t) { wxidEnabled = true; Log.w(TAG, "WXID_SETTINGS_READ_FAILED", t); } Log.i(TAG, "WXID_CONFIG enabled=" + wxidEnabled);
            boolean originalEnabled; try { originalEnabled = OriginalImageSettings.enabled(remotePreferences); } catch (Throwable t) { originalEnabled = true; Log.w(TAG, "ORIGINAL_SETTINGS_READ_FAILED", t); } Log.i(TAG, "ORIGINAL_CONFIG enabled=" + originalEnabled);
            boolean galleryLimitEnabled; try { galleryLimitEnabled = GalleryLimitSettings.enabled(remotePreferences); } catch (Throwable t) { galleryLimitEnabled = true; Log.w(TAG, "GALLERY_LIMIT_CONFIG_READ_FAILED", t); } Log.i(TAG, "GALLERY_LIMIT_CONFIG enabled=" + galleryLimitEnabled + " targetCap=" + GalleryLimitSettings.TARGET_CAP);
            boolean navEnabled; try { navEnabled = FloatingNavSettings.enabled(remotePreferences); } catch (Throwable t) { navEnabled = false; Log.w(TAG, "NAV_SETTINGS_READ_FAILED", t); }
            int navScale = FloatingNavSettings.DEFAULT_SCALE_PERCENT, navAlpha = FloatingNavSettings.DEFAULT_ALPHA_PERCENT; try { navScale = FloatingNavSettings.scalePercent(remotePreferences); navAlpha = FloatingNavSettings.alphaPercent(remotePreferences); } catch (Throwable t) { Log.w(TAG, "NAV_APPEARANCE_CONFIG_READ_FAILED", t); } Log.i(TAG, "NAV_CONFIG enabled=" + navEnabled + " scalePercent=" + navScale + " alphaPercent=" + navAlpha);
            boolean readAllEnabled; try { readAllEnabled = ReadAllSettings.enabled(remotePreferences); } catch (Throwable t) { readAllEnabled = false; Log.w(TAG, "READ_ALL_CONFIG_READ_FAILED", t); }
            int readAllScale = ReadAllSettings.DEFAULT_SCALE_PERCENT, readAllAlpha = ReadAllSettings.DEFAULT_ALPHA_PERCENT, readAllRightDp = ReadAllSettings.DEFAULT_RIGHT_DP, readAllBottomDp = ReadAllSettings.DEFAULT_BOTTOM_DP;
            try { readAllAlpha = ReadAllSettings.alphaPercent(remotePreferences); readAllScale = ReadAllSettings.scalePercent(remotePreferences); readAllRightDp = ReadAllSettings.rightDp(remotePreferences); readAllBottomDp = ReadAllSettings.bottomDp(remotePreferences); } catch (Throwable t) { Log.w(TAG, "READ_ALL_APPEARANCE_CONFIG_READ_FAILED", t); }
            Log.i(TAG, "READ_ALL_CONFIG enabled=" + readAllEnabled + " directClick=true alphaPercent=" + readAllAlpha + " scalePercent=" + readAllScale + " rightDp=" + readAllRightDp + " bottomDp=" + readAllBottomDp);
            boolean voiceForwardEnabled; try { voiceForwardEnabled = VoiceForwardSettings.enabled(remotePreferences); } catch (Throwable t) { voiceForwardEnabled = false; Log.w(TAG, "VOICE_FORWARD_CONFIG_READ_FAILED", t); } Log.i(TAG, "VOICE_FORWARD_CONFIG enabled=" + voiceForwardEnabled);
            boolean voiceDurationEnabled = false;
            int voiceDurationSeconds = VoiceDurationSpoofSettings.DEFAULT_SECONDS;
            try {
                voiceDurationEnabled = VoiceDurationSpoofSettings.enabled(remotePreferences);
                voiceDurationSeconds = VoiceDurationSpoofSettings.seconds(remotePreferences);
            } catch (Throwable t) {
                Log.w(TAG, "VOICE_DURATION_CONFIG_READ_FAILED kind=" + t.getClass().getSimpleName());
            }
            Log.i(TAG, "VOICE_DURATION_CONFIG enabled=" + voiceDurationEnabled + " seconds=" + voiceDurationSeconds);
            if (voiceDurationEnabled || voiceForwardEnabled)
                installVoiceDurationSpoofHooks(param.getClassLoader(),
                        voiceDurationEnabled ? voiceDurationSeconds : 0);

            boolean typingBlockEnabled; try { typingBlockEnabled = TypingStatusSettings.enabled(remotePreferences); } catch (Throwable t) { typingBlockEnabled = false; Log.w(TAG, "TYPING_BLOCK_CONFIG_READ_FAILED kind=" + t.getClass().getSimpleName()); }
            Log.i(TAG, "TYPING_BLOCK_CONFIG enabled=" + typingBlockEnabled + " optIn=true");
            boolean antiRevokeEnabled; try { antiRevokeEnabled = AntiRevokeSettings.enabled(remotePreferences); } catch (Throwable t) { antiRevokeEnabled = false; Log.w(TAG, "ANTI_REVOKE_CONFIG_READ_FAILED kind=" + t.getClass().getSimpleName()); }
            Log.i(TAG, "ANTI_REVOKE_CONFIG enabled=" + antiRevokeEnabled + " optIn=true");
            boolean antiRevokeNoticeEnabled; try { antiRevokeNoticeEnabled = AntiRevokeNoticeSettings.enabled(remotePreferences); } catch (Throwable t) { antiRevokeNoticeEnabled = false; Log.w(TAG, "ANTI_REVOKE_NOTICE_CONFIG_READ_FAILED kind=" + t.getClass().getSimpleName()); } antiRevokeNoticeEnabled = antiRevokeEnabled && antiRevokeNoticeEnabled; Log.i(TAG, "ANTI_REVOKE_NOTICE_CONFIG enabled=" + antiRevokeNoticeEnabled);
            if (voiceForwardEnabled) {
                VoiceRelayNativeForward.init(param.getClassLoader());
                VoiceRelayNativeForward.configureDurationSpoof(voiceDurationEnabled);
                installVoiceNativeForwardHooks(param.getClassLoader());
                installVoiceForwardHooks(param.getClassLoader());
            }
            if (!anyFeatureEnabled && !wxidEnabled && !originalEnabled && !galleryLimitEnabled && !navEnabled && !readAllEnabled && !voiceForwardEnabled && !voiceDurationEnabled && !typingBlockEnabled && !antiRevokeEnabled) { Log.i(TAG, "ALL_FEATURES_DISABLED"); return; }
            if (originalEnabled || galleryLimitEnabled) installGalleryStartHooks(originalEnabled, galleryLimitEnabled);
            if (galleryLimitEnabled) installGalleryCreationHooks();
            if (readAllEnabled || antiRevokeEnabled) installSharedDatabaseCapture(param.getClassLoader(), readAllEnabled, antiRevokeEnabled);
            if (readAllEnabled) installReadAllNativeStorageHooks(param.getClassLoader());
            // Register every feature on the same resume callback.
            XposedInterface.HookBuilder hookBuilder = hook(Activity.class.getDeclaredMethod("onPostResume"));
            final boolean observeLauncher = anyFeatureEnabled;
            final boolean navEnabledFinal = navEnabled, typingBlockFinal = typingBlockEnabled, antiRevokeFinal = antiRevokeEnabled, antiRevokeNoticeFinal = antiRevokeNoticeEnabled;
            final int navScaleFinal = navScale, navAlphaFinal = navAlpha;
            final boolean readAllEnabledFinal = readAllEnabled;
            final int readAllScaleFinal = readAllScale, readAllAlphaFinal = readAllAlpha, readAllRightDpFinal = readAllRightDp, readAllBottomDpFinal = readAllBottomDp;
            final boolean voiceForwardFinal = voiceForwardEnabled;
            final boolean wxidFinal = wxidEnabled;
            final boolean originalFinal = originalEnabled;
            final boolean galleryLimitFinal = galleryLimitEnabled;
            hookBuilder.intercept(chain -> {
                if (observeLauncher) try {
                    Activity earlyActivity = (Activity) chain.getThisObject();
                    if (WECHAT.equals(earlyActivity.getPackageName())
                            && earlyActivity.getClass().getName().contains("LauncherUI")) observe(earlyActivity);
                } catch (Throwable t) {
                    Log.w(TAG, "MENU_EARLY_OBSERVER status=retry_after_resume kind=" + t.getClass().getSimpleName());
                }
                Object result = chain.proceed();
                try {
                    Activity activity = (Activity) chain.getThisObject();
                    if (WECHAT.equals(activity.getPackageName())) {
                        if (activity.getClass().getName().contains("LauncherUI")) {
                            if (observeLauncher) observe(activity);
                            if (navEnabledFinal) FloatingNavHook.onLauncherResumed(activity, navScaleFinal, navAlphaFinal);
                            if (readAllEnabledFinal) ReadAllAction.onLauncherResumed(activity, readAllScaleFinal, readAllAlphaFinal, readAllRightDpFinal, readAllBottomDpFinal);
                        }
                        if (typingBlockFinal) TypingStatusHook.maybeStart(activity, param.getClassLoader(), m -> hook(m).intercept(c -> { TypingStatusHook.blocked(); return null; }));
                        if (antiRevokeFinal) AntiRevokeHook.maybeStart(activity, param.getClassLoader(), m -> hook(m).intercept(c -> {
                            // Fail-open and direction-aware: only revocations not initiated by this account are blocked.
                            AntiRevokeNativeNotice.RevokeEvent event;
                            try {
                                final int arity = m.getParameterCount();
                                final Object[] hookArgs = new Object[arity];
                                for (int i = 0; i < arity; i++) hookArgs[i] = c.getArg(i);
                                event = AntiRevokeNativeNotice.classify(hookArgs);
                            } catch (Throwable t) { Log.w(TAG, "ANTI_REVOKE_DIRECTION status=unavailable kind=" + t.getClass().getSimpleName()); event = AntiRevokeNativeNotice.RevokeEvent.unknown("hook_arg_error"); }
                            if (event.direction == AntiRevokeNativeNotice.Direction.SELF) { Log.i(TAG, "ANTI_REVOKE_EVENT action=passthrough direction=self"); return c.proceed(); }
                            if (event.direction == AntiRevokeNativeNotice.Direction.UNKNOWN) { Log.w(TAG, "ANTI_REVOKE_EVENT action=passthrough direction=unknown reason=" + event.reason); return c.proceed(); }
                            AntiRevokeHook.blocked();
                            if (antiRevokeNoticeFinal) try { AntiRevokeNativeNotice.onBlocked(event); } catch (Throwable t) { Log.w(TAG, "ANTI_REVOKE_NOTICE status=skip reason=callback_exception kind=" + t.getClass().getSimpleName()); }
                            return null;
                        }));
                        if (antiRevokeNoticeFinal) AntiRevokeNativeNotice.maybeStart(activity, param.getClassLoader(), m -> hook(m).intercept(c -> { AntiRevokeNativeNotice.captureStore(c.getThisObject()); return c.proceed(); }));
                        if (voiceForwardFinal) VoiceRelayNativeForward.onResumed(activity);
                        if (wxidFinal) WxidProfileUi.onPostResume(activity);
                        if (originalFinal) originalImageHook.onActivityResumed(activity);
                        if (galleryLimitFinal) GalleryLimitHook.onActivityResumed(activity);
                    }
                } catch (Throwable error) { Log.w(TAG, "Activity observer failed", error); }
                return result;
            });
            Log.i(TAG, "HOOK_OK Activity.onPostResume");
        } catch (Throwable error) { Log.e(TAG, "HOOK_FAILED Activity.onPostResume", error); }
    }

    // Feeds enabled features from wcdb SQLiteDatabase query/update calls that take a String argument.
    // Nothing executes unless enabled.
    private void installSharedDatabaseCapture(ClassLoader classLoader, boolean readAllEnabled, boolean antiRevokeEnabled) {
        try {
            Class<?> databaseClass = Class.forName("com.tencent.wcdb.database.SQLiteDatabase", false, classLoader);
            int installed = 0;
            for (Method method : databaseClass.getDeclaredMethods()) {
                String name = method.getName();
                if (!(name.equals("query") || name.startsWith("rawQuery") || name.equals("update")
                        || name.equals("updateWithOnConflict") || name.equals("execSQL"))
                        || Modifier.isStatic(method.getModifiers())) continue;
                boolean hasSqlArgument = false;
                for (Class<?> parameter : method.getParameterTypes()) { if (parameter == String.class) { hasSqlArgument = true; break; } }
                if (!hasSqlArgument) continue;
                try {
                    final int arity = method.getParameterCount();
                    hook(method).intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            final Object[] arguments = new Object[arity]; for (int i=0;i<arity;i++) arguments[i] = chain.getArg(i);
                            if (readAllEnabled) {
                                for (Object arg : arguments) if (arg instanceof String && ((String)arg).toLowerCase(Locale.ROOT).contains("rconversation")) { ReadAllAction.captureDb(chain.getThisObject()); break; }
                            }
                            if (antiRevokeEnabled) AntiRevokeNativeNotice.captureDatabase(chain.getThisObject(), arguments);
                        } catch (Throwable ignored) { /* Never affect the application's database behavior. */ }
                        return result;
                    });
                    installed++;
                } catch (Throwable ignored) { Log.w(TAG, "DB_CAPTURE_HOOK_SKIPPED " + name); }
            }
            Log.i(TAG, "DB_CAPTURE_HOOKS_INSTALLED count=" + installed);
        } catch (Throwable error) { Log.w(TAG, "DB_CAPTURE_UNAVAILABLE " + error.getClass().getSimpleName()); }
    }

    private void installReadAllNativeStorageHooks(ClassLoader classLoader) {
        try {
            Class<?> storageClass = Class.forName("com.tencent.mm.storage.l4", false, classLoader);
            int hooked = 0;
            for (Method method : storageClass.getDeclaredMethods()) {
                if (!(method.getName().equals("b0") || method.getName().equals("Y")) || Modifier.isStatic(method.getModifiers())) continue;
                try { hook(method).intercept(chain -> { try { NativeReadAll.captureStorage(chain.getThisObject()); } catch (Throwable ignored) { /* Never affect WeChat storage behavior. */ } return chain.proceed(); }); hooked++; } catch (Throwable ignored) {}
            }
            Log.i(TAG, "READ_ALL_NATIVE_STORAGE_HOOKS count=" + hooked);
        } catch (Throwable error) { Log.w(TAG, "READ_ALL_NATIVE_STORAGE_UNAVAILABLE " + error.getClass().getSimpleName()); }
    }

    private void installGalleryStartHooks(boolean originalEnabled, boolean galleryLimitEnabled) {
        hookStartMethod("startActivity", new Class<?>[]{Intent.class}, originalEnabled, galleryLimitEnabled);
        hookStartMethod("startActivity", new Class<?>[]{Intent.class, Bundle.class}, originalEnabled, galleryLimitEnabled);
        hookStartMethod("startActivityForResult", new Class<?>[]{Intent.class, int.class}, originalEnabled, galleryLimitEnabled);
        hookStartMethod("startActivityForResult", new Class<?>[]{Intent.class, int.class, Bundle.class}, originalEnabled, galleryLimitEnabled);
    }

    private void hookStartMethod(String name, Class<?>[] parameterTypes, boolean originalEnabled, boolean galleryLimitEnabled) {
        try {
            hook(Activity.class.getDeclaredMethod(name, parameterTypes)).intercept(chain -> {
                try {
                    Object thisObject = chain.getThisObject();
                    Object firstArgument = chain.getArg(0);
                    if (thisObject instanceof Activity && firstArgument instanceof Intent) {
                        if (originalEnabled) OriginalImageHook.patchOutgoing((Activity) thisObject, (Intent) firstArgument);
                        if (galleryLimitEnabled) GalleryLimitHook.patchOutgoing((Activity) thisObject, (Intent) firstArgument);
                    }
                }
                catch (Throwable error) { Log.w(TAG, "ORIGINAL_INTENT_HOOK_ERROR type=" + error.getClass().getSimpleName()); }
                return chain.proceed();
            });
            Log.i(TAG, "GALLERY_START_HOOK_OK " + name + " args=" + parameterTypes.length);
        } catch (Throwable error) { Log.w(TAG, "GALLERY_START_HOOK_FAILED " + name + " args=" + parameterTypes.length, error); }
    }

    private void installGalleryCreationHooks() {
        hookGalleryCreation(new Class<?>[]{Activity.class, Bundle.class});
        hookGalleryCreation(new Class<?>[]{Activity.class, Bundle.class, PersistableBundle.class});
    }

    private void hookGalleryCreation(Class<?>[] parameterTypes) {
        try {
            hook(Instrumentation.class.getDeclaredMethod("callActivityOnCreate", parameterTypes)).intercept(chain -> {
                try {
                    Object activity = chain.getArg(0);
                    if (activity instanceof Activity) GalleryLimitHook.patchBeforeCreate((Activity) activity);
                } catch (Throwable error) {
                    Log.w(TAG, "GALLERY_LIMIT_BEFORE_CREATE_FAILED type=" + error.getClass().getSimpleName());
                }
                return chain.proceed();
            });
            Log.i(TAG, "GALLERY_LIMIT_CREATE_HOOK_OK args=" + parameterTypes.length);
        } catch (Throwable error) {
            Log.w(TAG, "GALLERY_LIMIT_CREATE_HOOK_FAILED args=" + parameterTypes.length
                    + " type=" + error.getClass().getSimpleName());
        }
    }

    private void observe(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup) || !observed.add(decor)) return;
        ViewGroup root = (ViewGroup) decor;
        final boolean[] pendingScan = {true};
        final View[] mePage = {null};
        // A discarded frame must not starve the scan forever: after four unresolved
        // frames, allow the frame while retaining a repeating scan signal.
        final int[] unresolvedFrames = {0};
        final int[] hiddenTotal = {0};
        final boolean[] firstDrawLogged = {false};
        Log.i(TAG, "MENU_PREDRAW_GUARD status=attached activity=" + activity.getClass().getSimpleName());
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> pendingScan[0] = true;
        final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
            if (!root.isAttachedToWindow()) return true;
            if (pendingScan[0] && (mePage[0] == null || !mePage[0].isAttachedToWindow()))
                mePage[0] = findMePage(root, new int[]{SCAN_BUDGET});
            // Scan only after a layout change or while the Me page is shown.
            if (!pendingScan[0] && !(mePage[0] != null && mePage[0].isShown())) return true;
            pendingScan[0] = false;
            try {
                final ScanBatch batch = hideAllMeRows(root, enabledFeatures);
                if (batch.hidden > 0) {
                    hiddenTotal[0] += batch.hidden;
                    if (!firstDrawLogged[0]) {
                        firstDrawLogged[0] = true;
                        Log.i(TAG, "MENU_PREDRAW_GUARD status=before_first_draw_hidden count=" + hiddenTotal[0]);
                    }
                    unresolvedFrames[0] = 0;
                    pendingScan[0] = true;
                    return false; // Drop this frame so the hidden rows are never presented.
                }
                if (batch.unresolved && ++unresolvedFrames[0] <= 4) {
                    root.postInvalidateOnAnimation();
                    pendingScan[0] = true;
                    return false;
                }
                if (batch.unresolved && unresolvedFrames[0] == 5)
                    Log.w(TAG, "MENU_PREDRAW_GUARD status=unresolved_row fail_safe=allow_frame");
                if (!batch.unresolved) unresolvedFrames[0] = 0;
            } catch (Throwable throwable) {
                // Fail open: a scan defect must never prevent a valid frame from being drawn.
                Log.w(TAG, "MENU_PREDRAW_GUARD status=scan_exception kind=" + throwable.getClass().getSimpleName());
            }
            return true;
        };
        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        viewTreeObserver.addOnPreDrawListener(preDrawListener);
        // Periodically request a rescan; detach the listeners once the root or activity is gone.
        root.postDelayed(new Runnable() {
            @Override public void run() {
                if (!root.isAttachedToWindow() || activity.isDestroyed()) {
                    ViewTreeObserver current = root.getViewTreeObserver();
                    if (current.isAlive()) {
                        current.removeOnGlobalLayoutListener(layoutListener);
                        current.removeOnPreDrawListener(preDrawListener);
                    }
                    observed.remove(root);
                    return;
                }
                pendingScan[0] = true;
                if (mePage[0] != null && mePage[0].isShown()) root.postInvalidateOnAnimation();
                root.postDelayed(this, POLL_MS);
            }
        }, 500L);
    }

    private static ScanBatch hideAllMeRows(ViewGroup root, boolean[] enabled) {
        restoreReusedRows(enabled);
        ScanBatch batch = new ScanBatch();
        for (int index = 0; index < HideSettings.KEYS.length; index++) {
            ScanResult result = scanAndHide(root, enabled);
            if (!result.hidden) { batch.unresolved = result.found; return batch; }
            batch.hidden++;
        }
        return batch;
    }

    private static View findMePage(View view, int[] remaining) {
        if (view == null || --remaining[0] < 0) return null;
        if ("com.tencent.mm.ui.ProfileDispatchTouchEventLayout".equals(view.getClass().getName())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount() && remaining[0] > 0; index++) {
            View result = findMePage(group.getChildAt(index), remaining);
            if (result != null) return result;
        }
        return null;
    }

    private static ScanResult scanAndHide(ViewGroup root, boolean[] enabled) {
        TextView label = findLabel(root, new int[]{SCAN_BUDGET}, enabled);
        if (label == null || !label.isShown()) return new ScanResult(false, false, "", label, null);
        int feature = resolveFeature(label); if (feature < 0 || !enabled[feature]) return new ScanResult(false, false, "", label, null);
        View row = chooseRow(label, root);
        if (row == null) return new ScanResult(true, false, label.getText().toString(), label, null);
        if (row.getVisibility() == View.GONE) return new ScanResult(true, false, label.getText().toString(), label, row);
        ViewParent parent = row.getParent();
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            if (layoutParams == null) { Log.w(TAG, "MENU_COLLAPSE_SKIPPED no layout params"); return new ScanResult(true, false, label.getText().toString(), label, row); }
            if (!collapsedRows.containsKey(row)) collapsedRows.put(row, new OriginalRowState(row, layoutParams, feature));
            row.setMinimumHeight(0);
            layoutParams.height = COLLAPSED_HEIGHT_PX;
            // List rows are collapsed and made invisible instead of removed, so they can be restored on reuse.
            row.setVisibility(View.INVISIBLE);
            row.setLayoutParams(layoutParams);
            list.requestLayout(); list.invalidate();
        } else {
            row.setVisibility(View.GONE);
            if (parent instanceof View) ((View) parent).requestLayout();
            Log.i(TAG, "MENU_FALLBACK_GONE parent=" + (parent == null ? "null" : parent.getClass().getName()));
        }
        return new ScanResult(true, true, label.getText().toString(), label, row);
    }

    private static void restoreReusedRows(boolean[] enabled) {
        for (Iterator<Map.Entry<View, OriginalRowState>> it = collapsedRows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<View, OriginalRowState> entry = it.next(); View row = entry.getKey(); if (row == null) { it.remove(); continue; }
            if (!row.isAttachedToWindow()) continue;
            OriginalRowState state = entry.getValue(); if (enabled[state.featureIndex] && containsLabelForFeature(row, new int[]{1200}, state.featureIndex)) continue;
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams(); if (layoutParams != null) { layoutParams.height = state.layoutHeight; row.setLayoutParams(layoutParams); }
            row.setMinimumHeight(state.minimumHeight); row.setVisibility(state.visibility); it.remove(); Log.i(TAG, "MENU_ROW_RESTORED reused view");
        }
    }

    private static boolean containsLabelForFeature(View view, int[] remaining, int feature) {
        if (view == null || --remaining[0] <= 0) return false;
        if (view instanceof TextView && ((TextView) view).getText() != null && resolveFeature((TextView) view) == feature) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount() && remaining[0] > 0; index++) if (containsLabelForFeature(group.getChildAt(index), remaining, feature)) return true; return false;
    }

    private static View chooseRow(TextView label, ViewGroup root) {
        View child = label;
        while (child != null && child != root) {
            ViewParent parent = child.getParent();
            if (parent instanceof ListView) {
                if (!containsOtherMeMenuLabel(child, label, new int[]{1600})) return child;
                break;
            }
            child = parent instanceof View ? (View) parent : null;
        }

        float density = root.getResources().getDisplayMetrics().density;
        int minimumHeight = Math.max(1, (int) (34 * density));
        int maximumHeight = Math.max(minimumHeight, (int) (180 * density));
        int rootWidth = Math.max(1, root.getWidth());
        int labelHeight = Math.max(1, label.getHeight());
        int bestDepth = -1;
        int bestWidth = -1;
        View best = null;
        View current = label;
        for (int depth = 0; depth < 28 && current != null && current != root; depth++) {
            if (current instanceof ViewGroup && current != label && current.isShown()) {
                int width = current.getWidth();
                int height = current.getHeight();
                // Candidate must span at least 72% of the root width.
                boolean wideEnough = width * 100L >= rootWidth * 72L;
                boolean sensibleHeight = height >= Math.max(minimumHeight, labelHeight) && height <= maximumHeight;
                boolean isolated = !containsOtherMeMenuLabel(current, label, new int[]{1600});
                if (wideEnough && sensibleHeight && isolated) {
                    if (depth > bestDepth) { bestDepth = depth; best = current; bestWidth = width; }
                    else if (depth == bestDepth && width > bestWidth) { best = current; bestWidth = width; }
                }
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return best;
    }

    private static boolean containsOtherMeMenuLabel(View view, TextView target, int[] remaining) {
        if (view == null || --remaining[0] <= 0) return false;
        if (view instanceof TextView && view != target && ((TextView) view).getText() != null
                && isOtherMeMenuTitle(((TextView) view).getText().toString().trim())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++)
            if (containsOtherMeMenuLabel(group.getChildAt(index), target, remaining)) return true;
        return false;
    }

    private static boolean isOtherMeMenuTitle(String text) {
        return "服务".equals(text) || "收藏".equals(text) || "朋友圈".equals(text)
                || "作品".equals(text) || "表情".equals(text) || "设置".equals(text)
                || "支付".equals(text) || "视频号".equals(text) || "小店与卡包".equals(text)
                || "卡包".equals(text) || "卡券".equals(text)
                || "Favorites".equalsIgnoreCase(text) || "Settings".equalsIgnoreCase(text);
    }

    private static int resolveFeature(TextView label) {
        if (label == null || !hasMePageAncestor(label)) return -1;
        CharSequence value = label.getText();
        if (value == null) return -1;
        return HideSettings.featureForLabel(value.toString().trim());
    }

    private static boolean hasMePageAncestor(View view) {
        View current = view;
        for (int depth = 0; depth < 35 && current != null; depth++) {
            if ("com.tencent.mm.ui.ProfileDispatchTouchEventLayout".equals(current.getClass().getName())) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private static TextView findLabel(View view, int[] remaining, boolean[] enabled) {
        if (view == null || --remaining[0] < 0 || !view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            int feature = resolveFeature((TextView) view); if (feature >= 0 && enabled[feature]) return (TextView) view;
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount() && remaining[0] > 0; index++) {
            TextView result = findLabel(group.getChildAt(index), remaining, enabled);
            if (result != null) return result;
        }
        return null;
    }

    private static final class OriginalRowState {
        final int featureIndex, layoutHeight, minimumHeight, visibility;
        OriginalRowState(View row, ViewGroup.LayoutParams layout, int feature) { featureIndex = feature; layoutHeight = layout.height; minimumHeight = row.getMinimumHeight(); visibility = row.getVisibility(); }
    }
    private static final class ScanBatch { int hidden; boolean unresolved; }
    private static final class ScanResult {
        final boolean found, hidden; final String label; final TextView labelView; final View target;
        ScanResult(boolean found, boolean hidden, String label, TextView labelView, View target) {
            this.found = found; this.hidden = hidden; this.label = label; this.labelView = labelView; this.target = target;
        }
    }
    private void installVoiceDurationSpoofHooks(ClassLoader classLoader, int seconds) {
        if (classLoader == null || (seconds != 0 && !VoiceDurationSpoofSettings.valid(seconds))) return;
        try {
            Class<?> dbType = Class.forName("f81.c1", false, classLoader);
            String[][] targets = {
                    {"f81.m1", "u1"}, {"f81.m1", "v1"}, {"f81.d1", "x"}};
            for (String[] target : targets) {
                final String className = target[0], methodName = target[1];
                try {
                    Class<?> type = Class.forName(className, false, classLoader);
                    Method method = "v1".equals(methodName)
                            ? type.getDeclaredMethod(methodName, String.class, dbType)
                            : type.getDeclaredMethod(methodName, dbType);
                    if (method.getReturnType() != boolean.class || method.isSynthetic()
                            || method.isBridge() || Modifier.isAbstract(method.getModifiers())) {
                        Log.w(TAG, "VOICE_DURATION_HOOK target=" + className + "#" + methodName
                                + " status=signature_mismatch");
                        continue;
                    }
                    hook(method).intercept(chain -> {
                        try {
                            VoiceDurationSpoofHook.beforeStorageWrite(
                                    chain.getArg("v1".equals(methodName) ? 1 : 0),
                                    seconds, className + "#" + methodName);
                        } catch (Throwable t) {
                            Log.w(TAG, "VOICE_DURATION_WRITE_ERROR kind=" + t.getClass().getSimpleName());
                        }
                        return chain.proceed();
                    });
                    Log.i(TAG, "VOICE_DURATION_HOOK target=" + className + "#" + methodName
                            + " status=ok seconds=" + seconds);
                } catch (Throwable inner) {
                    Log.w(TAG, "VOICE_DURATION_HOOK target=" + className + "#" + methodName
                            + " status=unavailable kind=" + inner.getClass().getSimpleName());
                }
            }
        } catch (Throwable outer) {
            Log.w(TAG, "VOICE_DURATION_HOOK status=unavailable kind=" + outer.getClass().getSimpleName());
        }
    }

    private void installVoiceNativeForwardHooks(ClassLoader classLoader) {
        int installed = 0;
        try {
            Class<?> controllerClass = Class.forName("xm.y0", false, classLoader);
            for (Constructor<?> constructor : controllerClass.getDeclaredConstructors()) {
                try {
                    hook(constructor).intercept(chain -> {
                        Object result = chain.proceed();
                        VoiceRelayNativeForward.controllerConstructed(chain.getThisObject());
                        Log.i(TAG, "VOICE_NATIVE_CTOR status=observed runtime=true argc="
                                + constructor.getParameterCount());
                        return result;
                    });
                    installed++;
                } catch (Throwable inner) {
                    Log.w(TAG, "VOICE_NATIVE_CTOR status=failed kind="
                            + inner.getClass().getSimpleName());
                }
            }
            Log.i(TAG, "VOICE_NATIVE_CTOR status=installed count=" + installed);
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_NATIVE_CTOR status=unavailable kind=" + error.getClass().getSimpleName());
        }

        try {
            hook(Activity.class.getDeclaredMethod("setResult", int.class, Intent.class)).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    VoiceRelayNativeForward.activityResultSet(
                            (Activity) chain.getThisObject(),
                            (Integer) chain.getArg(0),
                            (Intent) chain.getArg(1));
                } catch (Throwable ignored) {
                    Log.w(TAG, "VOICE_NATIVE_PICKER status=result_hook_exception");
                }
                return result;
            });
            Log.i(TAG, "VOICE_NATIVE_PICKER_HOOK status=ok target=Activity.setResult");
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_NATIVE_PICKER_HOOK status=failed kind="
                    + error.getClass().getSimpleName());
        }
        try {
            hook(Activity.class.getDeclaredMethod(
                    "onActivityResult", int.class, int.class, Intent.class)).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    VoiceRelayNativeForward.activityResultReceived(
                            (Activity) chain.getThisObject(),
                            (Integer) chain.getArg(0),
                            (Integer) chain.getArg(1),
                            (Intent) chain.getArg(2));
                } catch (Throwable ignored) { }
                return result;
            });
            Log.i(TAG, "VOICE_NATIVE_PICKER_HOOK status=ok target=Activity.onActivityResult");
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_NATIVE_PICKER_HOOK status=base_result_unavailable");
        }
        // Also hook the onActivityResult overrides declared by these activities.
        for (String owner : new String[]{
                "com.tencent.mm.ui.chatting.ChattingUI",
                "com.tencent.mm.ui.LauncherUI"}) {
            try {
                for (Method method : Class.forName(owner, false, classLoader).getDeclaredMethods()) {
                    if (!"onActivityResult".equals(method.getName())
                            || method.getParameterCount() != 3
                            || method.getParameterTypes()[0] != int.class
                            || method.getParameterTypes()[1] != int.class
                            || method.getParameterTypes()[2] != Intent.class) continue;
                    try {
                        hook(method).intercept(chain -> {
                            Object result = chain.proceed();
                            try {
                                VoiceRelayNativeForward.activityResultReceived(
                                        (Activity) chain.getThisObject(),
                                        (Integer) chain.getArg(0),
                                        (Integer) chain.getArg(1),
                                        (Intent) chain.getArg(2));
                            } catch (Throwable ignored) {
                                Log.w(TAG, "VOICE_NATIVE_PICKER status=result_callback_exception");
                            }
                            return result;
                        });
                        Log.i(TAG, "VOICE_NATIVE_PICKER_HOOK status=ok target="
                                + owner + ".onActivityResult");
                    } catch (Throwable ignored) { }
                }
            } catch (Throwable ignored) { }
        }
    }

    private void installVoiceForwardHooks(ClassLoader classLoader) {
        installVoiceRecordingHooks(classLoader);
        installVoiceStateHook(classLoader);
        installVoiceUploadHook(classLoader);
        installVoicePlaybackHooks(classLoader);
        installVoiceLongPress(new Class<?>[0]);
        installVoiceLongPress(new Class<?>[]{float.class, float.class});
        installVoicePopup("showAtLocation", new Class<?>[]{View.class, int.class, int.class, int.class});
        installVoicePopup("showAsDropDown", new Class<?>[]{View.class});
        installVoicePopup("showAsDropDown", new Class<?>[]{View.class, int.class, int.class});
        installVoicePopup("showAsDropDown", new Class<?>[]{View.class, int.class, int.class, int.class});
        Log.i(TAG, "VOICE_FORWARD_HOOKS_INSTALLED");
    }

    private void installVoiceRecordingHooks(ClassLoader classLoader) {
        try {
            hook(Class.forName("f81.l1", false, classLoader)
                    .getDeclaredMethod("startRecord", String.class)).intercept(chain -> {
                try { VoiceSourceFileBridgeProbe.recorderStart(chain.getArg(0)); }
                catch (Throwable ignored) { }
                return chain.proceed();
            });
            Log.i(TAG, "VOICE_RECORD_FILE_HOOK_OK");
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_RECORD_FILE_HOOK_UNAVAILABLE " + error.getClass().getSimpleName());
        }
        try {
            Class<?> controller = Class.forName("xm.y0", false, classLoader);
            Class<?> recordContext = Class.forName("com.tencent.mm.storage.e9", false, classLoader);
            hook(controller.getDeclaredMethod("e", String.class, recordContext, String.class))
                    .intercept(chain -> {
                try { VoiceRelayNativeForward.controllerUsed(chain.getThisObject()); }
                catch (Throwable ignored) { }
                return chain.proceed();
            });
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_RECORDER_CONTEXT_HOOK_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }

    private void installVoiceStateHook(ClassLoader classLoader) {
        try {
            hook(Class.forName("fk0.d", false, classLoader)
                    .getDeclaredConstructor(String.class, String.class)).intercept(chain -> {
                Object result = chain.proceed();
                try { VoiceRelayNativeForward.nativeStateConstructed(chain.getThisObject()); }
                catch (Throwable ignored) { }
                return result;
            });
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_STATE_HOOK_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }

    private void installVoiceUploadHook(ClassLoader classLoader) {
        try {
            hook(Class.forName("nk0.x", false, classLoader).getDeclaredMethod(
                    "E", Class.forName("ab6.l", false, classLoader),
                    Class.forName("kotlin.coroutines.Continuation", false, classLoader)))
                    .intercept(chain -> {
                boolean disposable = VoiceRelayNativeForward.isAwaitingUpload();
                boolean prepared = false;
                try {
                    prepared = VoiceForwardRelay.onNativeVoiceSend(
                            getDeclaredFieldSafe(chain.getThisObject(), "i"),
                            VoiceSourceFileBridgeProbe.currentRecordingFile());
                } catch (Throwable error) {
                    Log.e(TAG, "VOICE_RELAY_ERROR " + error.getClass().getSimpleName());
                }
                if (disposable) {
                    VoiceRelayNativeForward.onPayloadResult(prepared);
                    if (!prepared) {
                        Log.w(TAG, "VOICE_NATIVE_SEND blocked_before_upload");
                        return -1; // Abort the upload instead of sending.
                    }
                }
                return chain.proceed();
            });
            Log.i(TAG, "VOICE_NATIVE_UPLOAD_HOOK_OK");
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_NATIVE_UPLOAD_HOOK_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }

    private void installVoicePlaybackHooks(ClassLoader classLoader) {
        try {
            hook(Class.forName("com.tencent.mm.ui.chatting.x0", false, classLoader)
                    .getDeclaredMethod("H", Class.forName("com.tencent.mm.storage.e9", false, classLoader),
                            boolean.class)).intercept(chain -> {
                inspectPlaybackController(chain.getThisObject());
                playbackMessage.set(chain.getArg(0));
                try { return chain.proceed(); }
                finally { playbackMessage.remove(); }
            });
            Log.i(TAG, "VOICE_PLAYBACK_HOOK_OK");
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_PLAYBACK_HOOK_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }

    private void inspectPlaybackController(Object controller) {
        if (controller == null) return;
        Object player = getDeclaredFieldSafe(controller, "i");
        if (player == null) return;
        for (Class<?> type = player.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Class<?>[] arguments = method.getParameterTypes();
                if (!method.getName().equals("x") || arguments.length != 4
                        || arguments[0] != String.class
                        || Modifier.isAbstract(method.getModifiers())
                        || Modifier.isNative(method.getModifiers())) continue;
                String key = type.getName() + "#x/4";
                if (!audioPathsHooked.add(key)) continue;
                try {
                    hook(method).intercept(chain -> {
                        try {
                            VoiceSourceFileBridgeProbe.playback(playbackMessage.get(),
                                    chain.getArg(0), VoiceMessageProbe.selectedVoiceMessage());
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    });
                    Log.i(TAG, "VOICE_PLAYBACK_PATH_HOOK_OK");
                } catch (Throwable error) {
                    audioPathsHooked.remove(key);
                    Log.w(TAG, "VOICE_PLAYBACK_PATH_HOOK_SKIPPED "
                            + error.getClass().getSimpleName());
                }
            }
        }
    }

    private void installVoiceLongPress(Class<?>[] parameters) {
        try {
            hook(View.class.getDeclaredMethod("performLongClick", parameters)).intercept(chain -> {
                View view = chain.getThisObject() instanceof View ? (View) chain.getThisObject() : null;
                long uptime = SystemClock.uptimeMillis();
                if (view != null && uptime - lastLongPress > 350) {
                    lastLongPress = uptime;
                    try { VoiceMessageProbe.onLongPress(view); }
                    catch (Throwable ignored) { }
                }
                return chain.proceed();
            });
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_LONG_PRESS_HOOK_SKIPPED " + error.getClass().getSimpleName());
        }
    }

    private void installVoicePopup(String methodName, Class<?>[] parameters) {
        try {
            hook(PopupWindow.class.getDeclaredMethod(methodName, parameters)).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    if (SystemClock.uptimeMillis() - lastLongPress >= 3_000) return result;
                    PopupWindow window = (PopupWindow) chain.getThisObject();
                    View content = window.getContentView();
                    if (content == null || !"gl5.d5".equals(content.getClass().getName())) return result;
                    content.postDelayed(() -> injectVoiceForwardMenu(content, window), 180);
                } catch (Throwable ignored) { }
                return result;
            });
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_POPUP_HOOK_SKIPPED " + error.getClass().getSimpleName());
        }
    }

    private static void injectVoiceForwardMenu(View content, PopupWindow window) {
        try {
            if (!"gl5.d5".equals(content.getClass().getName())
                    || VoiceMessageProbe.selectedVoiceMessage() == null) return;
            TextView favorite = findExactLabel(content, "收藏", new int[]{0});
            if (favorite == null) return;
            ViewGroup favoriteCell = findClickableAncestor(favorite, 4);
            if (favoriteCell == null || !(favoriteCell.getParent() instanceof LinearLayout)) return;
            LinearLayout parent = (LinearLayout) favoriteCell.getParent();
            for (int i = 0; i < parent.getChildCount(); i++)
                if (VOICE_MENU_TAG.equals(parent.getChildAt(i).getTag())) return;
            LinearLayout cell = new LinearLayout(content.getContext());
            cell.setTag(VOICE_MENU_TAG);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setClickable(true);
            cell.setEnabled(true);
            cell.setFocusable(true);
            cell.setContentDescription("转发语音");
            ViewGroup.LayoutParams sourceParams = favoriteCell.getLayoutParams();
            LinearLayout.LayoutParams layoutParams = sourceParams instanceof LinearLayout.LayoutParams
                    ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) sourceParams)
                : new LinearLayout.LayoutParams(dp(content, 65), ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView text = new TextView(content.getContext());
            text.setText("转发");
            text.setTextColor(favorite.getCurrentTextColor());
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, favorite.getTextSize());
            text.setGravity(Gravity.CENTER);
            text.setPadding(dp(content, 7), dp(content, 13), dp(content, 7), dp(content, 13));
            cell.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(clicked -> {
                try { window.dismiss(); } catch (Throwable ignored) { }
                try { VoiceRelayNativeForward.openSelected(content); }
                catch (Throwable error) {
                    Log.w(TAG, "VOICE_FORWARD_MENU_FAILED " + error.getClass().getSimpleName());
                    Toast.makeText(content.getContext(), "转发准备失败，请重新打开菜单", Toast.LENGTH_SHORT).show();
                }
            });
            parent.addView(cell, parent.indexOfChild(favoriteCell) + 1, layoutParams);
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_FORWARD_MENU_INJECTION_FAILED " + error.getClass().getSimpleName());
        }
    }

    private static Object getDeclaredFieldSafe(Object object, String name) {
        if (object == null) return null;
        for (Class<?> type = object.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) { }
            catch (Throwable ignored) { break; }
        }
        return null;
    }

    private static int dp(View view, float value) {
        return (int) (value * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static ViewGroup findClickableAncestor(View view, int remaining) {
        View current = view;
        for (int i = 0; i < remaining && current != null; i++, current = current.getParent() instanceof View
                ? (View) current.getParent() : null)
            if (current.isClickable() && current instanceof ViewGroup) return (ViewGroup) current;
        return null;
    }

    private static TextView findExactLabel(View view, String text, int[] remaining) {
        if (view == null || remaining[0]++ >= 110) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView found = findExactLabel(group.getChildAt(i), text, remaining);
            if (found != null) return found;
        }
        return null;
    }
}
