/*
 * Tracks which voice message (field_type 34) is selected and which absolute local file last played
 * for it, so forwardSource can hand back that file. select stores the message weakly and drops any
 * link when a different message is picked. playback records each played file by msgId and links it
 * when it matches the selection. Because of this, playing a message before selecting it still
 * links it. recorderStart holds the outgoing recording path separately. All state is static, every
 * entry point is synchronized, and message fields are read reflectively by name.
 */
package io.github.lorlalin.zilinvchat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

final class VoiceSourceFileBridgeProbe {
    /**
     * Weak so the probe never keeps a message alive; once collected, get() returns null and
     * forwardSource yields no file.
     */
    private static WeakReference<Object> selected = new WeakReference<>(null);
    private static String incomingPath;
    /**
     * True only while incomingPath came from a playback matching the currently selected message.
     */
    private static boolean linked;
    private static long lastPlayedId = -1L;
    private static String lastPlayedPath;
    private static String outgoingPath;

    private VoiceSourceFileBridgeProbe() { }

    static synchronized void select(Object message) {
        if (!isVoice(message)) {
            selected = new WeakReference<>(null);
            incomingPath = null;
            linked = false;
            return;
        }
        Object previous = selected.get();
        // The same object, or one with the same positive msgId, keeps the existing link; any other
        // message clears the stale path first.
        if (previous != message && !sameMsgId(previous, message)) {
            incomingPath = null;
            linked = false;
        }
        Object msgId = field(message, "field_msgId");
        // Covers playback before selection: if message 42 played /a/b.amr and message 42 is now
        // selected, the path is linked at once.
        if (msgId instanceof Number && ((Number) msgId).longValue() > 0
                && ((Number) msgId).longValue() == lastPlayedId && lastPlayedPath != null) {
            incomingPath = lastPlayedPath;
            linked = true;
        }
        selected = new WeakReference<>(message);
    }

    static synchronized void playback(Object message, Object path, Object unusedSelection) {
        if (!(path instanceof String) || !isVoice(message)) return;
        File file = new File((String) path);
        // Relative paths are ignored, so neither the last-played record nor the link ever holds
        // one.
        if (!file.isAbsolute()) return;
        Object msgId = field(message, "field_msgId");
        if (msgId instanceof Number && ((Number) msgId).longValue() > 0) {
            lastPlayedId = ((Number) msgId).longValue();
            lastPlayedPath = file.getAbsolutePath();
        }
        Object current = selected.get();
        if (current != null && (current == message || sameMsgId(current, message))) {
            incomingPath = file.getAbsolutePath();
            linked = true;
        }
    }

    static synchronized void recorderStart(Object path) {
        // A non-string argument clears the path, so currentRecordingFile then returns null.
        outgoingPath = path instanceof String ? (String) path : null;
    }

    static synchronized File currentRecordingFile() {
        return absolute(outgoingPath);
    }

    static synchronized File forwardSource() {
        Object message = selected.get();
        File file = absolute(incomingPath);
        Object side = field(message, "field_isSend");
        // Every condition must hold: linked, the selected message still alive with type 34,
        // field_isSend equal to 0 or 1, and the path naming an existing readable regular file;
        // otherwise null.
        return linked && isVoice(message) && side instanceof Number
                && (((Number) side).intValue() == 0 || ((Number) side).intValue() == 1)
                && file != null && file.isFile() && file.canRead() ? file : null;
    }

    private static File absolute(String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        return file.isAbsolute() ? file : null;
    }

    private static boolean isVoice(Object message) {
        Object type = field(message, "field_type");
        return type instanceof Number && ((Number) type).intValue() == 34;
    }

    private static boolean sameMsgId(Object first, Object second) {
        Object firstId = field(first, "field_msgId");
        Object secondId = field(second, "field_msgId");
        // A msgId of zero or below never matches, even when both sides are equal.
        return firstId instanceof Number && secondId instanceof Number
                && ((Number) firstId).longValue() > 0
                && ((Number) firstId).longValue() == ((Number) secondId).longValue();
    }

    /**
     * Searches declared fields from the runtime class up to, but not including, Object, and the
     * nearest declaration wins; a null target or any access failure gives null.
     */
    private static Object field(Object target, String name) {
        for (Class<?> type = target == null ? null : target.getClass();
                type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException missing) {
                // Look in the superclass next.
            } catch (Throwable unavailable) {
                return null;
            }
        }
        return null;
    }
}
