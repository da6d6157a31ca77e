package io.github.lorlalin.zilinvchat;
import android.app.Activity;
// TEMPORARY SKELETON - to be replaced
final class FloatingNavHook {
    static void onLauncherResumed(Activity activity, int scalePercent, int alphaPercent) { }
}
