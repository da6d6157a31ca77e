package io.github.lorlalin.zilinvchat;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class VoiceDurationSpoofHook {
    private static final String TAG = "ZilinVchat";
    private static int writes;
    private static int skips;

    private VoiceDurationSpoofHook() {
    }

    static void beforeStorageWrite(Object message, int seconds, String stage) {
        if (message == null || !"f81.c1".equals(message.getClass().getName())) {
            return;
        }
        if (!VoiceDurationSpoofSettings.valid(seconds)) {
            VoiceRelayDurationBridge.applyIfMatch(message, stage);
            return;
        }
        if (!outgoingStack()) {
            return;
        }
        try {
            Field field = message.getClass().getDeclaredField("l");
            if (field.getType() != Integer.TYPE || Modifier.isStatic(field.getModifiers())) {
                logSkip("invalid_field_type");
                return;
            }
            field.setAccessible(true);
            int current = field.getInt(message);
            if (current < 0 || current > 180000) {
                logSkip("unexpected_prior_value");
                return;
            }
            int requested = seconds * 1000;
            boolean alreadyEqual = current == requested;
            if (!alreadyEqual) {
                field.setInt(message, requested);
            }
            writes++;
            if (writes <= 24) {
                Log.i(TAG, "VOICE_DURATION_APPLY method=" + stage + " seconds=" + seconds
                        + " beforeEqual=" + alreadyEqual + " field=f81.c1.l readonlyAudio=true outboundOnly=true");
            }
        } catch (NoSuchFieldException error) {
            logSkip("field_missing");
        } catch (Throwable error) {
            logSkip("field_access_" + error.getClass().getSimpleName());
        }
    }

    private static boolean outgoingStack() {
        try {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String cls = frame.getClassName();
                if ("nk0.g".equals(cls) || "nk0.j".equals(cls) || "nk0.u".equals(cls) || "nk0.x".equals(cls)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void logSkip(String reason) {
        skips++;
        if (skips <= 8) {
            Log.w(TAG, "VOICE_DURATION_SKIP reason=" + reason + " no_mutation=true");
        }
    }
}
