package io.github.lorlalin.zilinvchat;
import android.app.Activity;
import android.database.Cursor;
// TEMPORARY SKELETON - to be replaced
final class ReadAllAction {
    static void captureDb(Object db) { }
    static void onLauncherResumed(Activity activity, int scalePercent, int alphaPercent, int rightDp, int bottomDp) { }
    static int checkSchemaAndCount(Object db) { return -1; }
    static int countUnread(Object db) { return -1; }
    static Cursor queryRawCompat(Object db, String sql, boolean flag) { return null; }
}
