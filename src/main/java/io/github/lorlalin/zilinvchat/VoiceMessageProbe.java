package io.github.lorlalin.zilinvchat;

import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class VoiceMessageProbe {
    private static WeakReference<Object> selectedMessage = new WeakReference<>(null);

    private VoiceMessageProbe() {
    }

    static synchronized void onLongPress(View row) {
        Object message = null;
        View current = row;
        for (int depth = 0; current != null && depth < 5 && message == null; depth++) {
            message = messageFromTag(current.getTag());
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        selectedMessage = new WeakReference<>(message);
        VoiceSourceFileBridgeProbe.select(message);
    }

    static synchronized Object selectedVoiceMessage() {
        return selectedMessage.get();
    }

    static Object messageFromTag(Object tag) {
        if (tag == null || !tag.getClass().getName().startsWith("com.tencent.mm.ui.chatting.viewitems.")) return null;
        Object direct = field(field(field(tag, "a"), "d"), "b");
        if (validVoice(direct)) return direct;
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        return nestedVoice(tag, 0, visited);
    }

    private static boolean validVoice(Object message) {
        if (message == null || !"com.tencent.mm.storage.e9".equals(message.getClass().getName())) return false;
        Object type = field(message, "field_type");
        Object direction = field(message, "field_isSend");
        if (!(type instanceof Number) || ((Number) type).intValue() != 34 || !(direction instanceof Number)) return false;
        int sent = ((Number) direction).intValue();
        return sent == 0 || sent == 1;
    }

    private static Object nestedVoice(Object root, int depth, Set<Object> visited) {
        if (root == null || depth > 3 || visited.size() > 48 || !visited.add(root)) return null;
        if (validVoice(root)) return root;
        if (!root.getClass().getName().startsWith("com.tencent.mm.ui.chatting.viewitems.")) return null;
        for (Class<?> type = root.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getType().isPrimitive() || field.getType().isArray() || field.getType() == String.class || field.getType().isInterface()) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(root);
                    if (validVoice(value)) return value;
                    if (value != null && value.getClass().getName().startsWith("com.tencent.mm.ui.chatting.viewitems.")) {
                        Object nested = nestedVoice(value, depth + 1, visited);
                        if (nested != null) return nested;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) {
        if (owner == null) return null;
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
