/*
 * Holds a one-shot request to overwrite the duration of one outgoing voice record, kept in static
 * fields guarded by the class lock. The calls are expected in order: arm stores the desired
 * duration and recipient, and bindNativeState learns the record key from a state object for that
 * recipient. applyIfMatch then writes the duration into a matching f81.c1 record, and
 * uploadSubmitted logs whether any write happened. cancel, or the TTL checked in active, clears
 * everything.
 */
package io.github.lorlalin.zilinvchat;

import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;

final class VoiceRelayDurationBridge {
    private static final String TAG = "ZilinVchat";
    /**
     * Age limit for an armed request, measured on elapsedRealtime. It is checked lazily by
     * active() rather than by a timer.
     */
    private static final long TTL_MS = 25_000L;
    private static int desiredMs;
    private static String recipient;
    private static String recordingKey;
    private static long startedAt;
    private static int writes;

    private VoiceRelayDurationBridge() {
    }

    /**
     * Any previous request is cancelled first. A duration outside 1..60000 ms or a missing target
     * therefore leaves the bridge disarmed rather than keeping the old request.
     */
    static synchronized void arm(int durationMs, String target) {
        cancel();
        if (durationMs < 1 || durationMs > 60_000 || target == null || target.isEmpty()) {
            return;
        }
        desiredMs = durationMs;
        recipient = target;
        startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "VOICE_RELAY_DURATION status=armed durationMs=" + durationMs);
    }

    /**
     * recipient is non-null whenever active() is true, because arm sets it together with desiredMs
     * and startedAt. Binding needs field a to equal the armed recipient and field b to be 4 to 180
     * characters long; a later matching call replaces the bound key.
     */
    static synchronized void bindNativeState(Object value) {
        if (!active() || value == null) {
            return;
        }
        String target = strField(value, "a");
        String key = strField(value, "b");
        if (!recipient.equals(target) || key == null || key.length() < 4 || key.length() > 180) {
            return;
        }
        recordingKey = key;
        Log.i(TAG, "VOICE_RELAY_DURATION status=bound_native_record");
    }

    /**
     * Returns true only after writing desiredMs into int field l of an f81.c1 whose key b equals
     * the bound key and whose c or x equals the recipient. An original value outside 0..180000
     * leaves the record untouched. Later matching calls write again, but only the first four
     * writes are logged.
     */
    static synchronized boolean applyIfMatch(Object source, String method) {
        if (!active() || recordingKey == null || source == null
                || !"f81.c1".equals(source.getClass().getName())) {
            return false;
        }
        String key = strField(source, "b");
        if (!recordingKey.equals(key)) {
            return false;
        }
        String sourceRecipient = strField(source, "c");
        String fallbackRecipient = strField(source, "x");
        if (!recipient.equals(sourceRecipient) && !recipient.equals(fallbackRecipient)) {
            return false;
        }
        try {
            Field field = source.getClass().getDeclaredField("l");
            if (field.getType() != int.class) {
                return false;
            }
            field.setAccessible(true);
            int original = field.getInt(source);
            if (original < 0 || original > 180_000) {
                return false;
            }
            field.setInt(source, desiredMs);
            writes++;
            if (writes <= 4) {
                Log.i(TAG, "VOICE_RELAY_DURATION status=applied source=original"
                        + " method=" + method + " durationMs=" + desiredMs);
            }
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_RELAY_DURATION status=field_write_failed kind="
                    + error.getClass().getSimpleName());
            return false;
        }
    }

    static synchronized void uploadSubmitted() {
        if (active()) {
            Log.i(TAG, "VOICE_RELAY_DURATION status=upload_submitted applied=" + (writes > 0));
        }
    }

    static synchronized void cancel() {
        desiredMs = 0;
        recipient = null;
        recordingKey = null;
        startedAt = 0;
        writes = 0;
    }

    /**
     * Reports whether a request is armed and younger than TTL_MS; an expired or negative age
     * cancels it as a side effect. For example, armed at 100000 ms and checked at 126000 ms gives
     * an age of 26000, so the state is cleared. Callers already hold the class lock.
     */
    private static boolean active() {
        if (desiredMs <= 0 || startedAt <= 0) {
            return false;
        }
        long age = SystemClock.elapsedRealtime() - startedAt;
        if (age < 0 || age > TTL_MS) {
            cancel();
            return false;
        }
        return true;
    }

    /**
     * Reads the named field from the nearest class in the hierarchy that declares it. A non-String
     * value or any access error gives null.
     */
    private static String strField(Object source, String name) {
        for (Class<?> type = source == null ? null : source.getClass();
             type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(source);
                return value instanceof String ? (String) value : null;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
