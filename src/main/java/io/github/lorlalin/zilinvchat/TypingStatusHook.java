package io.github.lorlalin.zilinvchat;
import android.app.Activity;
import java.lang.reflect.Method;
import java.util.function.Consumer;
// TEMPORARY SKELETON - to be replaced
final class TypingStatusHook {
    static void maybeStart(Activity activity, ClassLoader loader, Consumer<Method> installer) { }
    static void blocked() { }
}
