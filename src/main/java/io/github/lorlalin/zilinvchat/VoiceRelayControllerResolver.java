/*
 * Finds or builds an xm.y0 instance for an activity through reflection. It tries, in order, a
 * non-null static field of that class, an object reachable from the activity's views and fields,
 * and then a declared constructor of at most three parameters whose arguments it can fill. resolve
 * drives that sequence and reports each outcome as a log line, returning null when all three fail.
 * findInUi does a breadth-first search, first over the window's view tree and then over instance
 * fields of objects whose package passes isNativeGraphType. MAX_VIEWS, MAX_VISITS and MAX_DEPTH
 * bound that search.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Set;

final class VoiceRelayControllerResolver {
    private static final String TAG = "ZilinVchat";
    /**
     * Number of field hops from a seed that findInUi follows; an item at this depth is still
     * tested against the type, but its fields are not read.
     */
    private static final int MAX_DEPTH = 5;
    /**
     * Cap on views taken from the decor view tree; because the loop tests scanned++ < MAX_VIEWS,
     * at most 2800 views are examined.
     */
    private static final int MAX_VIEWS = 2800;
    /**
     * Cap on distinct objects inspected by the field search; null and already visited queue
     * entries do not count toward it.
     */
    private static final int MAX_VISITS = 500;

    private VoiceRelayControllerResolver() {
    }

    /**
     * Returns an xm.y0 instance or null. An existing static or UI-held instance is preferred, and
     * a new one is built only when neither is found.
     */
    static Object resolve(Activity activity, ClassLoader loader) {
        if (activity == null) {
            log("VOICE_NATIVE_CONTROLLER status=unavailable reason=context_missing");
            return null;
        }
        Class<?> controller = null;
        Throwable primary = null;
        try {
            // The supplied loader is tried first. Its error is kept in primary so that, if the
            // activity's loader also fails, the log line can name both errors.
            if (loader != null) {
                controller = Class.forName("xm.y0", false, loader);
            }
        } catch (Throwable error) {
            primary = error;
        }
        try {
            if (controller == null) {
                try {
                    controller = Class.forName("xm.y0", false, activity.getClassLoader());
                    log("VOICE_NATIVE_CONTROLLER status=loader_fallback_ok");
                } catch (Throwable error) {
                    log("VOICE_NATIVE_CONTROLLER status=unavailable reason=class_not_found primary="
                            + (primary == null ? "missing" : primary.getClass().getSimpleName())
                            + " activity=" + error.getClass().getSimpleName());
                    return null;
                }
            }
            // A static field holding the class's own instance, if set, is reused before anything
            // is searched or constructed.
            Object existing = staticInstance(controller);
            if (existing != null) {
                log("VOICE_NATIVE_CONTROLLER status=ready source=static_instance");
                return existing;
            }
            existing = findInUi(activity, controller);
            if (existing != null) {
                log("VOICE_NATIVE_CONTROLLER status=ready source=chat_components");
                return existing;
            }

            Constructor<?>[] constructors = controller.getDeclaredConstructors();
            // Sorting by parameter count makes the smallest constructors run first, so the first
            // one that can be filled and returns an instance wins.
            Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
            int attempts = 0;
            for (Constructor<?> constructor : constructors) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                log("VOICE_NATIVE_CONTROLLER_CTOR argc=" + parameterTypes.length
                        + " types=" + types(parameterTypes));
                // Constructors with more than three parameters are logged but never invoked.
                if (parameterTypes.length > 3) {
                    continue;
                }
                Object[] arguments = new Object[parameterTypes.length];
                boolean complete = true;
                for (int index = 0; index < parameterTypes.length; index++) {
                    Class<?> type = parameterTypes[index];
                    // Any parameter the activity can satisfy receives the activity, including
                    // Activity itself and its supertypes.
                    if (type == Context.class || type == ContextWrapper.class || type.isInstance(activity)) {
                        arguments[index] = activity;
                    } else if (type == boolean.class) {
                        // Only the exact shape (Context, boolean), with the flag in second
                        // position, is accepted. For example (Context, boolean) becomes [activity,
                        // false], while (boolean) alone or (Activity, boolean) marks the
                        // constructor incomplete and it is skipped.
                        if (parameterTypes.length != 2 || parameterTypes[0] != Context.class || index != 1) {
                            complete = false;
                            break;
                        }
                        arguments[index] = Boolean.FALSE;
                        log("VOICE_NATIVE_CONTROLLER_FLAG value=false source=explicit_default signature=xm.y0(Context,boolean) semantics=unverified");
                    } else if (type.isPrimitive() || type == Object.class || type == String.class
                            || type.isArray() || type.getName().startsWith("java.")) {
                        // Primitive, String, Object, array and java.* parameters cannot be taken
                        // from the UI graph, so the whole constructor is dropped.
                        complete = false;
                        break;
                    } else {
                        // Any other parameter type is looked up with the same UI search; one
                        // unresolved argument disqualifies the constructor.
                        arguments[index] = findInUi(activity, type);
                        if (arguments[index] == null) {
                            complete = false;
                            break;
                        }
                    }
                }
                if (!complete) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    // attempts counts only constructors actually invoked, not those skipped for
                    // their arguments, so the final log can compare it with constructors.length.
                    attempts++;
                    Object instance = constructor.newInstance(arguments);
                    if (controller.isInstance(instance)) {
                        log("VOICE_NATIVE_CONTROLLER status=ready source=native_constructor argc="
                                + parameterTypes.length);
                        return instance;
                    }
                } catch (Throwable error) {
                    // Reflection wraps an exception thrown inside the constructor in
                    // InvocationTargetException, so the wrapped cause is the one logged. The loop
                    // then moves on to the next constructor.
                    Throwable cause = error instanceof InvocationTargetException
                            && error.getCause() != null ? error.getCause() : error;
                    log("VOICE_NATIVE_CONTROLLER status=ctor_failed kind="
                            + cause.getClass().getSimpleName());
                }
            }
            log("VOICE_NATIVE_CONTROLLER status=unavailable reason=constructors_unresolved count="
                    + constructors.length + " attempted=" + attempts);
        } catch (Throwable error) {
            log("VOICE_NATIVE_CONTROLLER status=unavailable reason=class_error kind="
                    + error.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Walks the class and its superclasses for a static field whose declared type is xm.y0 or a
     * subtype, and returns the first non-null instance found. Fields that cannot be read are
     * skipped.
     */
    private static Object staticInstance(Class<?> controller) {
        Class<?> cursor = controller;
        while (cursor != null && cursor != Object.class) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        && controller.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        if (controller.isInstance(value)) {
                            return value;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Breadth-first search for an object of the given type, starting from the activity. The first
     * phase walks the window's view tree, returning a matching view at once and queueing
     * chat-related views as extra seeds. The second phase follows instance fields from the
     * activity and those seeds.
     */
    static Object findInUi(Activity activity, Class<?> type) {
        if (activity == null || type == null) {
            return null;
        }
        if (type.isInstance(activity)) {
            return activity;
        }
        try {
            // Identity-based set, so distinct objects that compare equal are still each visited,
            // and cyclic references end the walk.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Item> queue = new ArrayDeque<>();
            // The activity is queued before any view, so its fields are searched first in the
            // second phase.
            queue.add(new Item(activity, 0));

            // Failures during the view walk are swallowed so that the field search still runs with
            // whatever seeds were already queued.
            try {
                if (activity.getWindow() != null) {
                    View root = activity.getWindow().getDecorView();
                    if (root != null) {
                        ArrayDeque<View> views = new ArrayDeque<>();
                        views.add(root);
                        int scanned = 0;
                        while (!views.isEmpty() && scanned++ < MAX_VIEWS) {
                            View view = views.removeFirst();
                            String name = view.getClass().getName();
                            if (type.isInstance(view)) {
                                return view;
                            }
                            // Views whose class name contains ChatFooter or lies in the chatting
                            // UI package become depth-0 seeds for the field search.
                            if (name.contains("ChatFooter") || name.startsWith("com.tencent.mm.ui.chatting")) {
                                queue.add(new Item(view, 0));
                            }
                            if (view instanceof ViewGroup) {
                                ViewGroup group = (ViewGroup) view;
                                for (int index = 0; index < group.getChildCount(); index++) {
                                    View child = group.getChildAt(index);
                                    if (child != null) {
                                        views.addLast(child);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            int visits = 0;
            while (!queue.isEmpty() && visits < MAX_VISITS) {
                Item item = queue.removeFirst();
                // The visited check happens at dequeue, so an object queued twice is inspected and
                // counted only once.
                if (item.value == null || !visited.add(item.value)) {
                    continue;
                }
                visits++;
                if (type.isInstance(item.value)) {
                    return item.value;
                }
                if (item.depth >= MAX_DEPTH) {
                    continue;
                }
                Class<?> owner = item.value.getClass();
                // Walking up the hierarchy stops at Object and at android.* or java.* classes, so
                // only fields declared by app classes are read.
                while (owner != null && owner != Object.class
                        && !owner.getName().startsWith("android.")
                        && !owner.getName().startsWith("java.")) {
                    for (Field field : owner.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                            continue;
                        }
                        Class<?> fieldType = field.getType();
                        // A field is read only when its declared type could hold the target or
                        // passes isNativeGraphType. Primitives, strings, arrays and enums are
                        // never followed.
                        if (fieldType.isPrimitive() || fieldType == String.class
                                || fieldType.isArray() || fieldType.isEnum()
                                || (!type.isAssignableFrom(fieldType)
                                && !isNativeGraphType(fieldType))) {
                            continue;
                        }
                        try {
                            field.setAccessible(true);
                            Object value = field.get(item.value);
                            if (value == null) {
                                continue;
                            }
                            if (type.isInstance(value)) {
                                return value;
                            }
                            // The runtime class is checked again, so a field declared with a
                            // matching type but holding some other class is not queued. The
                            // visited check here only avoids duplicate queue entries.
                            if (isNativeGraphType(value.getClass())
                                    && !visited.contains(value)) {
                                queue.addLast(new Item(value, item.depth + 1));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    owner = owner.getSuperclass();
                }
            }
        } catch (Throwable error) {
            log("VOICE_NATIVE_CONTROLLER status=ui_search_error kind="
                    + error.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Package-prefix test that limits which objects the field search enters and expands.
     */
    private static boolean isNativeGraphType(Class<?> type) {
        String name = type.getName();
        return name.startsWith("com.tencent.mm.ui.chatting.")
                || name.startsWith("com.tencent.mm.pluginsdk.ui.chat.")
                || name.startsWith("xm.")
                || name.startsWith("f81.");
    }

    /**
     * Builds a comma-joined list of fully qualified parameter type names for the constructor log,
     * or "none" for an empty list.
     */
    private static String types(Class<?>[] values) {
        if (values.length == 0) {
            return "none";
        }
        StringBuilder builder = new StringBuilder();
        for (Class<?> value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value.getName());
        }
        return builder.toString();
    }

    /**
     * Queue entry pairing an object with its number of field hops from a seed.
     */
    private static final class Item {
        final Object value;
        final int depth;

        Item(Object value, int depth) {
            this.value = value;
            this.depth = depth;
        }
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }
}
