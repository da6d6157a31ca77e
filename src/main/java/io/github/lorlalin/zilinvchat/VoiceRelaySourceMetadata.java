/*
 * Reads the duration in milliseconds of a voice message object. It tries first the voice record
 * found through the message's storage key, then the voicelength attribute in the message's XML
 * content. Either value counts only when it lies in 1..60000; otherwise durationMs returns -1.
 */
package io.github.lorlalin.zilinvchat;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VoiceRelaySourceMetadata {
    private static final String TAG = "ZilinVchat";
    /**
     * Captures 1 to 6 digits in single or double quotes after voicelength=, ignoring case and
     * whitespace around the equals sign. Six digits cannot overflow parseInt.
     */
    private static final Pattern XML_LENGTH = Pattern.compile(
            "\\bvoicelength\\s*=\\s*[\"']([0-9]{1,6})[\"']", Pattern.CASE_INSENSITIVE);

    private VoiceRelaySourceMetadata() {
    }

    /**
     * For example, when the record lookup fails, content containing <voicemsg with
     * voicelength="4200" gives 4200, while voicelength="90000" fails valid and gives -1.
     */
    static int durationMs(Object message) {
        if (!isVoice(message)) {
            return -1;
        }
        Object imgPath = field(message, "field_imgPath");
        // The storage key must be a plain name of 6 to 180 characters with no slash or backslash
        // before it is passed to the lookup.
        if (imgPath instanceof String && ((String) imgPath).length() >= 6
                && ((String) imgPath).length() <= 180
                && ((String) imgPath).indexOf('/') < 0
                && ((String) imgPath).indexOf('\\') < 0) {
            try {
                // f81.d1 is loaded from the message's own class loader without running its
                // initializers. Its static method k(String) is expected to return an f81.c1 whose
                // int field l is the same field VoiceRelayDurationBridge overwrites.
                Class<?> owner = Class.forName("f81.d1", false, message.getClass().getClassLoader());
                Method method = owner.getDeclaredMethod("k", String.class);
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    Object voiceRecord = method.invoke(null, imgPath);
                    if (voiceRecord != null
                            && "f81.c1".equals(voiceRecord.getClass().getName())) {
                        Object value = field(voiceRecord, "l");
                        if (value instanceof Number
                                && valid(((Number) value).intValue())) {
                            Log.i(TAG, "VOICE_SOURCE_DURATION status=ok source=native_voice_record");
                            return ((Number) value).intValue();
                        }
                    }
                }
            } catch (Throwable error) {
                // Any reflection failure is logged, and the XML fallback is tried next.
                Log.i(TAG, "VOICE_SOURCE_DURATION status=native_lookup_unavailable kind="
                        + error.getClass().getSimpleName());
            }
        }
        Object content = field(message, "field_content");
        // Content longer than 20000 characters, or without a <voicemsg element, is not parsed.
        if (content instanceof String && ((String) content).length() <= 20_000
                && ((String) content).contains("<voicemsg")) {
            Matcher matcher = XML_LENGTH.matcher((String) content);
            // Only the first voicelength attribute in the content is used.
            if (matcher.find()) {
                try {
                    int value = Integer.parseInt(matcher.group(1));
                    if (valid(value)) {
                        Log.i(TAG, "VOICE_SOURCE_DURATION status=ok source=voice_xml");
                        return value;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Log.w(TAG, "VOICE_SOURCE_DURATION status=unavailable invalidOrMissing=true");
        return -1;
    }

    /**
     * Requires the exact message class named here, a field_type of 34 and a field_isSend of 0 or
     * 1, the same type and direction checks that VoiceRelayReceivedResolver applies.
     */
    private static boolean isVoice(Object message) {
        if (message == null || !"com.tencent.mm.storage.e9".equals(message.getClass().getName())) {
            return false;
        }
        Object type = field(message, "field_type");
        Object direction = field(message, "field_isSend");
        return type instanceof Number && ((Number) type).intValue() == 34
                && direction instanceof Number
                && (((Number) direction).intValue() == 0
                || ((Number) direction).intValue() == 1);
    }

    /**
     * Reads a field from the first class in the hierarchy that declares it. Any failure other than
     * a missing field gives null.
     */
    private static Object field(Object source, String name) {
        Class<?> type = source == null ? null : source.getClass();
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean valid(int durationMs) {
        return durationMs >= 1 && durationMs <= 60_000;
    }
}
