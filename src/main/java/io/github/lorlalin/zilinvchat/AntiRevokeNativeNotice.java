package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Reads whose revoke the app's revoke handler is given and, for a blocked one, inserts a gray
 * system notice beside the kept message through the app's own message store.
 */
final class AntiRevokeNativeNotice {
    private static final String TAG = "ZilinVchat";
    // Fields of the app's revoke system message (zt3.b): conversation, revoked server id, replace text.
    private static final String TALKER_FIELD = "a";
    private static final String SVR_ID_FIELD = "b";
    private static final String REPLACE_FIELD = "c";
    // The replace text says whose revoke it is: mine starts with SELF_PREFIX, the peer's names the peer.
    private static final String SELF_PREFIX = "你撤回了";
    private static final String REVOKE_SUFFIX = "撤回了一条消息";
    // The app's obfuscated message store: instance long b(ContentValues) inserts a message row.
    private static final String STORE_CLASS = "zt3.p";
    private static final String STORE_INSERT = "b";
    private static final Pattern MESSAGE_TABLE = Pattern.compile("\\bmessage\\b", Pattern.CASE_INSENSITIVE);
    private static final String LOCATE_SQL = "SELECT create_time FROM message WHERE talker = ? AND svr_id = ? LIMIT 2";
    private static final int SYSTEM_TYPE = 90;
    private static final String NOTICE = "对方尝试撤回了一条消息（已阻止）";
    private static volatile Object database;
    private static volatile Object store;
    private static volatile Method insertMethod;
    private static boolean started;

    private AntiRevokeNativeNotice() {
    }

    enum Direction { SELF, PEER, UNKNOWN }

    static final class RevokeEvent {
        final Direction direction;
        final String reason;
        final String talker;
        final long svrId;

        RevokeEvent(Direction direction, String reason, String talker, long svrId) {
            this.direction = direction;
            this.reason = reason;
            this.talker = talker;
            this.svrId = svrId;
        }

        static RevokeEvent unknown(String reason) {
            return new RevokeEvent(Direction.UNKNOWN, reason, null, 0L);
        }
    }

    static RevokeEvent classify(Object[] args) {
        if (args == null || args.length != 1 || args[0] == null) return RevokeEvent.unknown("no_revoke_message");
        Object message = args[0];
        if (!AntiRevokeHook.REVOKE_MESSAGE_CLASS.equals(message.getClass().getName())) return RevokeEvent.unknown("unexpected_class");
        Object talker, svrId, replace;
        try {
            talker = read(message, TALKER_FIELD);
            svrId = read(message, SVR_ID_FIELD);
            replace = read(message, REPLACE_FIELD);
        } catch (ReflectiveOperationException error) {
            return RevokeEvent.unknown("field_" + error.getClass().getSimpleName());
        }
        if (!(talker instanceof String) || ((String) talker).isEmpty()) return RevokeEvent.unknown("no_conversation");
        if (!(svrId instanceof Long) || (Long) svrId <= 0) return RevokeEvent.unknown("no_server_id");
        if (!(replace instanceof String)) return RevokeEvent.unknown("no_replace_text");
        String text = (String) replace;
        if (text.startsWith(SELF_PREFIX)) return new RevokeEvent(Direction.SELF, "replace_text", (String) talker, (Long) svrId);
        if (text.endsWith(REVOKE_SUFFIX)) return new RevokeEvent(Direction.PEER, "replace_text", (String) talker, (Long) svrId);
        return RevokeEvent.unknown("replace_text_unrecognized");
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        if (Modifier.isStatic(field.getModifiers())) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void captureDatabase(Object db, Object[] sqlArgs) {
        if (db == null || sqlArgs == null) return;
        for (Object arg : sqlArgs) {
            if (arg instanceof String && MESSAGE_TABLE.matcher((String) arg).find()) {
                database = db;
                return;
            }
        }
    }

    static void maybeStart(Activity activity, ClassLoader loader, Consumer<Method> installer) {
        if (started) return;
        started = true;
        String status = AppMethodHook.install(loader, STORE_CLASS, STORE_INSERT, long.class,
                method -> { installer.accept(method); insertMethod = method; }, ContentValues.class);
        Log.i(TAG, "ANTI_REVOKE_NOTICE_HOOK status=" + status + " target=" + STORE_CLASS + "." + STORE_INSERT);
    }

    static void captureStore(Object candidate) {
        if (candidate != null) store = candidate;
    }

    static void onBlocked(RevokeEvent event) throws Exception {
        Object db = database, target = store;
        Method insert = insertMethod;
        if (db == null) { skip("no_database"); return; }
        if (target == null || insert == null) { skip("no_store"); return; }
        Method rawQuery = db.getClass().getMethod("rawQuery", String.class, Object[].class);
        int matches = 0;
        long createTime = 0L;
        Cursor cursor = (Cursor) rawQuery.invoke(db, LOCATE_SQL, new Object[]{event.talker, event.svrId});
        try {
            while (cursor.moveToNext()) {
                matches++;
                createTime = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (matches != 1) { skip("match_count_" + matches); return; }
        ContentValues notice = new ContentValues();
        notice.put("talker", event.talker);
        notice.put("type", SYSTEM_TYPE);
        notice.put("content", NOTICE);
        notice.put("create_time", createTime + 1);
        Object row = insert.invoke(target, notice);
        Log.i(TAG, "ANTI_REVOKE_NOTICE status=inserted row=" + row);
    }

    private static void skip(String reason) {
        Log.w(TAG, "ANTI_REVOKE_NOTICE status=skip reason=" + reason + " kept=true");
    }
}
