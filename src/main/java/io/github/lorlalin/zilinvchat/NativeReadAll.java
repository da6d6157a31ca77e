/*
 * Clears unread conversations by calling a host method once per conversation key rather than
 * running a bulk update. captureStorage receives candidate objects. When one has
 * com.tencent.mm.storage.l4 in its class chain, it keeps that object weakly together with its
 * b0(String) method, and isReady checks that pair. execute runs a background preflight that counts
 * pending rows and reads their usernames. It then hands the list to a Batch that invokes b0 on the
 * main thread a few keys per tick, and a background loop verifies the result afterwards. The
 * volatile busy flag is reset when a run ends, fails or stops early.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class NativeReadAll {
    private static final String TAG = "ZilinVchat";
    /**
     * Upper bound on keys per run. UNREAD_SQL asks for one row more, so an overflow is detected
     * instead of being silently truncated.
     */
    private static final int MAX_ITEMS = 1_000;
    private static final int BATCH_SIZE = 4;
    private static final long BATCH_INTERVAL_MS = 60L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * LIMIT 1001 is MAX_ITEMS + 1. Reading 1001 rows lets the preflight see that the cap was
     * exceeded and refuse the run.
     */
    static final String UNREAD_SQL = "SELECT username FROM rconversation "
        + "WHERE (unReadCount > 0 OR unReadMuteCount > 0) AND username IS NOT NULL "
        + "AND username <> '' LIMIT 1001";
    private static volatile Method readMethod;
    /**
     * Held weakly so the cached object can still be collected, after which isReady reports false.
     * Both this and readMethod are written by captureStorage and read from other threads.
     */
    private static volatile WeakReference<Object> storage = new WeakReference<>(null);
    /**
     * Set before the preflight thread starts, so a second execute during a run only shows a toast.
     */
    private static volatile boolean busy;

    private NativeReadAll() {}

    /**
     * Filters with isL4 before any reflection, and returns early when the same object is already
     * cached with its method. It walks the superclass chain to the class declaring b0, so a
     * subclass instance still yields that Method. A b0 with a non-boolean return type leaves the
     * cache unchanged. A failure such as NoSuchMethodException is only logged, and any earlier
     * cached pair is kept.
     */
    static void captureStorage(Object candidate) {
        if (candidate == null || !isL4(candidate.getClass())) return;
        if (storage.get() == candidate && readMethod != null) return;
        try {
            Method method = null;
            for (Class<?> type = candidate.getClass(); type != null; type = type.getSuperclass()) {
                if (!"com.tencent.mm.storage.l4".equals(type.getName())) continue;
                method = type.getDeclaredMethod("b0", String.class);
                if (method.getReturnType() != boolean.class) return;
                method.setAccessible(true);
                break;
            }
            if (method == null) return;
            readMethod = method;
            storage = new WeakReference<>(candidate);
            Log.i(TAG, "READ_ALL_NATIVE_STORE_READY class=l4 method=b0(String):boolean");
        } catch (Throwable t) {
            Log.w(TAG, "READ_ALL_NATIVE_STORE_UNAVAILABLE type=" + t.getClass().getSimpleName());
        }
    }

    /**
     * Compares class names up the superclass chain, so it matches the class itself or any subclass
     * of it.
     */
    private static boolean isL4(Class<?> type) {
        while (type != null) {
            if ("com.tencent.mm.storage.l4".equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Reads each volatile once into a local, so the check works on one snapshot. The isInstance
     * test rejects a cached method whose declaring class does not fit the cached object.
     */
    static boolean isReady() {
        Object candidate = storage.get();
        Method method = readMethod;
        return candidate != null && method != null
            && method.getDeclaringClass().isInstance(candidate);
    }

    /**
     * The busy and readiness checks run on the calling thread, and the database reads run on a new
     * thread. The run goes ahead only if pending is non-negative, at most 1000 and equal to the
     * number of distinct keys. For example, pending 1001, or pending 5 with 4 keys, throws before
     * anything is changed.
     */
    static void execute(Activity activity, Object storeObject) {
        if (busy) {
            toast(activity, "上一轮标记已读仍在执行");
            return;
        }
        if (!isReady()) {
            Log.i(TAG, "READ_ALL_NATIVE_NOT_READY");
            toast(activity, "原生已读接口尚未初始化：请先用微信自带菜单标记一条未读会话，再重试");
            return;
        }
        busy = true;
        Log.i(TAG, "READ_ALL_NATIVE_START mode=wechat_b0 noBulkSql=true");
        new Thread(() -> {
            try {
                int pending = ReadAllAction.checkSchemaAndCount(storeObject);
                if (pending < 0) throw new IllegalStateException("schema not verified");
                if (pending == 0) {
                    busy = false;
                    Log.i(TAG, "READ_ALL_NATIVE_ALREADY_CLEAR");
                    toastShort(activity, "已全部已读");
                    return;
                }
                List<String> keys = readKeys(storeObject);
                Log.i(TAG, "READ_ALL_NATIVE_PREFLIGHT pending=" + pending
                    + " keys=" + keys.size() + " limit=" + MAX_ITEMS);
                if (pending > MAX_ITEMS || keys.size() > MAX_ITEMS || keys.size() != pending) {
                    throw new IllegalStateException("Unread key count mismatch or too many rows");
                }
                // Posted rather than run here, so every b0 call happens on the main looper.
                MAIN.post(new Batch(activity, storeObject, keys));
            } catch (Throwable t) {
                busy = false;
                Throwable cause = unwrap(t);
                Log.e(TAG, "READ_ALL_NATIVE_PREFLIGHT_FAILED type="
                    + cause.getClass().getSimpleName(), t);
                toast(activity, "未执行修改：无法安全读取全部未读会话，请查看日志");
            }
        }, "ZilinVchat-native-read-preflight").start();
    }

    /**
     * LinkedHashSet drops duplicate usernames while keeping query order. The loop stops at 1001
     * keys, so the caller's size check fails instead of acting on a partial list. The cursor is
     * closed in finally, even when the column is missing.
     */
    private static List<String> readKeys(Object storeObject) throws Exception {
        LinkedHashSet<String> keys = new LinkedHashSet<>(MAX_ITEMS + 1);
        Cursor cursor = ReadAllAction.queryRawCompat(storeObject, UNREAD_SQL, false);
        try {
            int column = cursor.getColumnIndex("username");
            if (column < 0) throw new IllegalStateException("missing username column");
            while (cursor.moveToNext()) {
                String key = cursor.getString(column);
                if (key != null && !key.isEmpty()) keys.add(key);
                if (keys.size() > MAX_ITEMS) break;
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(keys);
    }

    /**
     * Keeps its progress in index across reposts. The counters record how each invocation ended,
     * for the final log line.
     */
    private static final class Batch implements Runnable {
        final Activity activity;
        final Object db;
        final List<String> keys;
        int index;
        int returnedTrue;
        int returnedFalse;
        int threw;

        Batch(Activity activity, Object db, List<String> keys) {
            this.activity = activity;
            this.db = db;
            this.keys = keys;
        }

        @Override
        public void run() {
            // Rechecked on every tick because the weakly held object can be collected between
            // batches.
            if (!isReady()) {
                finishEarly("storeLost");
                return;
            }
            Object target = storage.get();
            Method method = readMethod;
            // With 10 keys and BATCH_SIZE 4, the ticks cover indices 0-3, 4-7 and 8-9, with 60 ms
            // between ticks so the main thread is free between groups.
            int end = Math.min(keys.size(), index + BATCH_SIZE);
            while (index < end) {
                try {
                    // Any result other than Boolean.TRUE, including null, counts as false. The
                    // first exception stops the whole run, and keys already processed stay as they
                    // are.
                    Object result = method.invoke(target, keys.get(index));
                    if (Boolean.TRUE.equals(result)) returnedTrue++;
                    else returnedFalse++;
                } catch (Throwable t) {
                    threw++;
                    Log.w(TAG, "READ_ALL_NATIVE_CALL_FAILED index=" + index
                        + " type=" + unwrap(t).getClass().getSimpleName());
                    finishEarly("invokeException");
                    return;
                }
                index++;
            }
            if (index < keys.size()) {
                MAIN.postDelayed(this, BATCH_INTERVAL_MS);
                return;
            }
            Log.i(TAG, "READ_ALL_NATIVE_CALLS_DONE total=" + index
                + " true=" + returnedTrue + " false=" + returnedFalse + " errors=" + threw);
            // Verification sleeps between queries, so it runs off the main thread.
            new Thread(this::verifyAfterHostEvents, "ZilinVchat-native-read-verify").start();
        }


        /**
         * Polls countUnread up to six times, first after 750 ms and then every 650 ms (at most
         * about 4 s), and stops at zero. If the first query throws, remaining stays -1 and the run
         * is reported as partial.
         */
        private void verifyAfterHostEvents() {
            int remaining = -1;
            for (int i = 0; i < 6; i++) {
                try {
                    Thread.sleep(i == 0 ? 750L : 650L);
                    remaining = ReadAllAction.countUnread(db);
                    if (remaining == 0) break;
                } catch (Throwable t) {
                    Log.w(TAG, "READ_ALL_NATIVE_VERIFY_QUERY_FAILED type="
                        + unwrap(t).getClass().getSimpleName());
                    break;
                }
            }
            Log.i(TAG, "READ_ALL_NATIVE_VERIFY remaining=" + remaining
                + " calls=" + index + " returnedFalse=" + returnedFalse);
            busy = false;
            if (remaining == 0) toastShort(activity, "已全部已读");
            else toast(activity, "部分会话可能仍未读，请查看日志");
        }

        private void finishEarly(String reason) {
            busy = false;
            Log.w(TAG, "READ_ALL_NATIVE_PARTIAL reason=" + reason + " attempted=" + index
                + " total=" + keys.size());
            toast(activity, "已停止批量操作；可能有部分会话已读，请查看日志");
        }
    }

    /**
     * Follows nested InvocationTargetException targets, so logs name the exception thrown inside
     * the invoked method rather than the reflection wrapper.
     */
    private static Throwable unwrap(Throwable t) {
        while (t instanceof InvocationTargetException
            && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        return t;
    }

    /**
     * Posts to the main looper because callers include background threads. A null activity skips
     * the message.
     */
    private static void toast(Activity activity, String message) {
        if (activity == null) return;
        MAIN.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    private static void toastShort(Activity activity, String message) {
        if (activity == null) return;
        MAIN.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
