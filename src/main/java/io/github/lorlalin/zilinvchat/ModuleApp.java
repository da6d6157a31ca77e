/*
 * Runs in the module's own app, keeps the connection to the Xposed framework service and copies
 * settings saved locally into the framework's remote preferences. The service arrives through
 * onServiceBind, which schedules a sync on the main thread, and onServiceDied clears it. sync
 * reads every setting through its settings class and commits them as one batch. A single status
 * string records the latest outcome and is pushed to whichever MainActivity registered itself,
 * always on the main thread.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.lang.ref.WeakReference;

public final class ModuleApp extends Application implements XposedServiceHelper.OnServiceListener {
    private static final String TAG = "ZilinVchat";

    /**
     * Posts work to the main thread, where the registered activity is updated.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a value written by a service callback is seen by runnables that later run on the
     * main thread.
     */
    private volatile XposedService service;
    private volatile String status = "正在连接 Vector/LSPosed 服务…";
    /**
     * Held weakly so the application does not keep a destroyed activity alive.
     */
    private WeakReference<MainActivity> currentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If registration throws, no service binds, so the status keeps the failure message
            // and sync keeps reporting no connection.
            XposedServiceHelper.registerListener(this);
        } catch (Throwable throwable) {
            status = "框架服务初始化失败，设置暂未同步";
            Log.e(TAG, "SERVICE_REGISTER_FAILED", throwable);
        }
    }

    @Override
    public void onServiceBind(XposedService xposedService) {
        service = xposedService;
        mainHandler.post(() -> {
            // If another bind or a death replaced the service before this runs, the stale runnable
            // stops here instead of syncing to an old service.
            if (service != xposedService) return;
            status = "框架已连接，正在同步…";
            notifyActivity();
            sync();
        });
    }

    @Override
    public void onServiceDied(XposedService xposedService) {
        // A death notice for a service that is no longer current is ignored, so a newer binding
        // stays in place.
        if (service != xposedService) return;
        service = null;
        status = "框架连接已断开；更改将保存在本机";
        mainHandler.post(this::notifyActivity);
    }

    /**
     * Returns false with a local-only status when no service is bound, and otherwise true only
     * when the remote commit succeeds; the service is read once into a local so a concurrent death
     * cannot null it mid-sync.
     */
    public boolean sync() {
        XposedService currentService = service;
        if (currentService == null) {
            status = "未连接框架：设置已在本机保存，暂未应用到微信";
            notifyActivity();
            return false;
        }
        try {
            SharedPreferences local = getSharedPreferences(HideSettings.LOCAL_PREFS, MODE_PRIVATE);
            // Drop the retired discover-moments key.
            local.edit().remove("hide_discover_moments").apply();
            SharedPreferences.Editor editor = currentService
                    .getRemotePreferences(HideSettings.REMOTE_GROUP)
                    .edit();
            // One boolean per hide feature, named by HideSettings.KEYS; a missing local value
            // falls back to that feature's default.
            for (int i = 0; i < HideSettings.KEYS.length; i++) {
                editor.putBoolean(HideSettings.KEYS[i], HideSettings.enabled(local, i));
            }
            editor.putBoolean("show_friend_wxid",
                    WxidSettings.enabled(local));
            editor.putBoolean("default_original_image",
                    OriginalImageSettings.enabled(local));
            editor.putBoolean(GalleryLimitSettings.KEY,
                    GalleryLimitSettings.enabled(local));
            editor.putBoolean("floating_bottom_nav",
                    FloatingNavSettings.enabled(local));
            editor.putInt("floating_nav_alpha_percent",
                    FloatingNavSettings.alphaPercent(local));
            editor.putInt("floating_nav_scale_percent",
                    FloatingNavSettings.scalePercent(local));
            editor.putBoolean("mark_all_read_enabled",
                    ReadAllSettings.enabled(local));
            editor.putInt("mark_all_read_alpha_percent",
                    ReadAllSettings.alphaPercent(local));
            editor.putInt("mark_all_read_scale_percent",
                    ReadAllSettings.scalePercent(local));
            editor.putInt("mark_all_read_right_margin_dp",
                    ReadAllSettings.rightDp(local));
            editor.putInt("mark_all_read_bottom_margin_dp",
                    ReadAllSettings.bottomDp(local));
            editor.putBoolean("voice_forward_probe_enabled",
                    VoiceForwardSettings.enabled(local));
            editor.putBoolean("voice_duration_spoof_enabled",
                    VoiceDurationSpoofSettings.enabled(local));
            editor.putInt("voice_duration_spoof_seconds",
                    VoiceDurationSpoofSettings.seconds(local));
            editor.putBoolean("typing_status_hidden",
                    TypingStatusSettings.enabled(local));
            editor.putBoolean("anti_revoke_enabled",
                    AntiRevokeSettings.enabled(local));
            editor.putBoolean("anti_revoke_notice_enabled",
                    AntiRevokeNoticeSettings.enabled(local));
            editor.remove("hide_discover_moments");
            // commit rather than apply, so the status can report whether the framework confirmed
            // the write.
            boolean ok = editor.commit();
            status = ok ? "已同步到框架 · 重启微信后生效" : "同步失败：框架未确认保存";
            Log.i(TAG, "SETTINGS_SYNC " + (ok ? "OK" : "FAILED"));
            notifyActivity();
            return ok;
        } catch (Throwable throwable) {
            // Any exception while reading or writing leaves a status naming the exception type and
            // makes sync return false.
            status = "同步失败：" + throwable.getClass().getSimpleName();
            Log.e(TAG, "SETTINGS_SYNC_FAILED", throwable);
            notifyActivity();
            return false;
        }
    }

    public String getStatus() {
        return status;
    }

    public void setCurrentActivity(MainActivity activity) {
        // Pushes the current status at once, so a newly registered screen shows it without waiting
        // for the next change.
        currentActivity = new WeakReference<>(activity);
        notifyActivity();
    }

    public void clearCurrentActivity(MainActivity activity) {
        // Clears only when the same instance is registered, so an older activity leaving does not
        // unregister a newer one.
        if (currentActivity.get() == activity) currentActivity.clear();
    }

    private void notifyActivity() {
        // A caller off the main thread gets this work re-posted to the main thread before the
        // activity is touched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyActivity);
            return;
        }
        MainActivity activity = currentActivity.get();
        if (activity != null) activity.updateConnectionStatus(status);
    }
}
