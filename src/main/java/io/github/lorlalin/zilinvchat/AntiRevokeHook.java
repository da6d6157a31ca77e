package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Finds the app's handler of an incoming revoke, which replaces the revoked message with its revoke
 * line, and hands it to the installer; the installed interceptor decides which revokes run.
 */
final class AntiRevokeHook {
    private static final String TAG = "ZilinVchat";
    // The app's obfuscated revoke handler: instance void a(zt3.b revokeMessage).
    static final String HANDLER_CLASS = "zt3.k";
    static final String HANDLER_METHOD = "a";
    static final String REVOKE_MESSAGE_CLASS = "zt3.b";
    private static boolean started;
    private static int blocks;

    private AntiRevokeHook() {
    }

    static void maybeStart(Activity activity, ClassLoader loader, Consumer<Method> installer) {
        if (started) return;
        started = true;
        String status = AppMethodHook.install(loader, HANDLER_CLASS, HANDLER_METHOD, void.class, installer, REVOKE_MESSAGE_CLASS);
        Log.i(TAG, "ANTI_REVOKE_HOOK status=" + status + " target=" + HANDLER_CLASS + "." + HANDLER_METHOD);
    }

    static void blocked() {
        blocks++;
        if (blocks <= 8) {
            Log.i(TAG, "ANTI_REVOKE_BLOCKED count=" + blocks);
        }
    }
}
