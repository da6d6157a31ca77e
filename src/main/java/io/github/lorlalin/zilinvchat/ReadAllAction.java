package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher's read-all button and the database reads that NativeReadAll rests on. Rows are
 * only read here; they change through the app's own b0 calls in NativeReadAll.
 */
final class ReadAllAction {
    private static final String TAG = "ZilinVchat";
    private static final String BUTTON_TAG = "zilin_read_all_button";
    /** Held weakly, as NativeReadAll holds its storage. */
    private static volatile WeakReference<Object> database = new WeakReference<>(null);

    private ReadAllAction() {}

    static void captureDb(Object db) {
        if (db == null || database.get() == db) return;
        database = new WeakReference<>(db);
        Log.i(TAG, "READ_ALL_DB_CAPTURED class=" + db.getClass().getSimpleName());
    }

    static void onLauncherResumed(Activity activity, int scalePercent, int alphaPercent, int rightDp, int bottomDp) {
        try {
            View found = activity.findViewById(android.R.id.content);
            if (!(found instanceof FrameLayout) || found.findViewWithTag(BUTTON_TAG) != null) return;
            FrameLayout root = (FrameLayout) found;
            float density = activity.getResources().getDisplayMetrics().density;
            int rightPx = Math.round(rightDp * density), bottomPx = Math.round(bottomDp * density);
            TextView button = new TextView(activity);
            button.setTag(BUTTON_TAG);
            button.setText("全部已读");
            button.setTextColor(Color.WHITE);
            int padding = Math.round(12 * density);
            button.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE0303030);
            background.setCornerRadius(20 * density);
            button.setBackground(background);
            // At alpha 0 the button stays clickable; scaling is about its centre (the default pivot).
            button.setAlpha(alphaPercent / 100f);
            button.setScaleX(scalePercent / 100f);
            button.setScaleY(scalePercent / 100f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            params.rightMargin = rightPx;
            params.bottomMargin = bottomPx;
            // Once laid out, the margins are clamped against the root's and the button's sizes.
            button.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int clampedRight = ReadAllButtonPlacement.clampMarginPx(rightPx, root.getWidth(), right - left, scalePercent);
                int clampedBottom = ReadAllButtonPlacement.clampMarginPx(bottomPx, root.getHeight(), bottom - top, scalePercent);
                if (clampedRight == params.rightMargin && clampedBottom == params.bottomMargin) return;
                params.rightMargin = clampedRight;
                params.bottomMargin = clampedBottom;
                v.post(() -> v.setLayoutParams(params));
            });
            button.setOnClickListener(v -> {
                Log.i(TAG, "READ_ALL_CLICK directClick=true");
                NativeReadAll.execute(activity, database.get());
            });
            root.addView(button, params);
            Log.i(TAG, "READ_ALL_BUTTON_ADDED scalePercent=" + scalePercent + " alphaPercent=" + alphaPercent
                + " rightDp=" + rightDp + " bottomDp=" + bottomDp);
        } catch (Throwable t) {
            Log.w(TAG, "READ_ALL_BUTTON_FAILED kind=" + t.getClass().getSimpleName(), t);
        }
    }

    static int checkSchemaAndCount(Object db) {
        try {
            Set<String> columns = new HashSet<>();
            Cursor cursor = queryRawCompat(db, "PRAGMA table_info(rconversation)", false);
            try {
                int name = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) columns.add(cursor.getString(name));
            } finally {
                cursor.close();
            }
            if (!columns.containsAll(Arrays.asList("username", "unReadCount", "unReadMuteCount"))) {
                Log.w(TAG, "READ_ALL_SCHEMA_MISMATCH columns=" + columns.size());
                return -1;
            }
            return countUnread(db);
        } catch (Throwable t) {
            Log.w(TAG, "READ_ALL_SCHEMA_CHECK_FAILED type=" + t.getClass().getSimpleName());
            return -1;
        }
    }

    /** Counts the rows NativeReadAll's UNREAD_SQL selects (so at most its LIMIT). */
    static int countUnread(Object db) throws Exception {
        Cursor cursor = queryRawCompat(db, "SELECT COUNT(*) FROM (" + NativeReadAll.UNREAD_SQL + ")", false);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    // allowWrite=false (every caller) runs only a read (SELECT or PRAGMA) and refuses other SQL,
    // so the read-all path never changes rows by SQL (noBulkSql=true).
    static Cursor queryRawCompat(Object db, String sql, boolean allowWrite) throws Exception {
        String head = sql.trim().toUpperCase(Locale.ROOT);
        if (!allowWrite && !(head.startsWith("SELECT") || head.startsWith("PRAGMA"))) {
            throw new IllegalArgumentException("not a read statement");
        }
        for (Class<?> argsType : new Class<?>[]{Object[].class, String[].class}) {
            try {
                return (Cursor) db.getClass().getMethod("rawQuery", String.class, argsType).invoke(db, sql, null);
            } catch (NoSuchMethodException ignored) {
                // The other signature is tried next.
            }
        }
        throw new NoSuchMethodException("rawQuery(String, Object[]|String[])");
    }
}
