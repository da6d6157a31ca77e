package io.github.lorlalin.zilinvchat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

/**
 * Finds one of the app's obfuscated instance methods and hands it to an installer, for the hooks
 * that start on the first resumed screen.
 */
final class AppMethodHook {
    private AppMethodHook() {
    }

    /**
     * Loads the owner without initialising it, checks the method's shape, and returns the status
     * to log. A parameter type given as a String is a class name looked up through the loader.
     */
    static String install(ClassLoader loader, String owner, String name, Class<?> returnType,
            Consumer<Method> installer, Object... parameters) {
        try {
            Class<?>[] types = new Class<?>[parameters.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = parameters[i] instanceof String
                        ? Class.forName((String) parameters[i], false, loader) : (Class<?>) parameters[i];
            }
            Method method = Class.forName(owner, false, loader).getDeclaredMethod(name, types);
            if (method.getReturnType() != returnType || Modifier.isStatic(method.getModifiers())) return "shape_mismatch";
            method.setAccessible(true);
            installer.accept(method);
            return "installed";
        } catch (ClassNotFoundException error) {
            return "class_missing";
        } catch (NoSuchMethodException error) {
            return "method_missing";
        } catch (Throwable error) {
            return "failed kind=" + error.getClass().getSimpleName();
        }
    }
}
