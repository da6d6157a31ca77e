package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Blocks my "typing…" signal: hooks the app's sender of my typing status so that it never runs.
 * Typing, sending and showing the peer's typing status stay as they are.
 */
final class TypingStatusHook {
    private static final String TAG = "ZilinVchat";
    // The app's obfuscated sender of my typing status: instance void d(String talker, int state).
    private static final String SENDER_CLASS = "qz2.c";
    private static final String SENDER_METHOD = "d";
    private static boolean started;
    private static int blocks;

    private TypingStatusHook() {
    }

    static void maybeStart(Activity activity, ClassLoader loader, Consumer<Method> installer) {
        if (started) return;
        started = true;
        String status = AppMethodHook.install(loader, SENDER_CLASS, SENDER_METHOD, void.class, installer, String.class, int.class);
        Log.i(TAG, "TYPING_BLOCK_HOOK status=" + status + " target=" + SENDER_CLASS + "." + SENDER_METHOD);
    }

    static void blocked() {
        blocks++;
        if (blocks <= 8) {
            Log.i(TAG, "TYPING_BLOCK_SUPPRESSED count=" + blocks);
        }
    }
}
