/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its obfuscated message store over the
 * message table; its insert runs through the host part.
 */
package zt3;

import android.content.ContentValues;

import com.tencent.mm.ui.HostActivity;
import com.tencent.wcdb.database.SQLiteDatabase;

public class p {
    public static final int SYSTEM_TYPE = 90;
    private final SQLiteDatabase db;

    public p(SQLiteDatabase db) {
        this.db = db;
        db.execSQL("CREATE TABLE IF NOT EXISTS message (msg_id INTEGER PRIMARY KEY AUTOINCREMENT, svr_id INTEGER, "
                + "talker TEXT, type INTEGER, content TEXT, create_time INTEGER)", null);
    }

    public long b(ContentValues values) {
        return (Long) HostActivity.hosted(HostActivity.method(p.class, "b", ContentValues.class), this,
                () -> db.insert("message", null, values), values);
    }
}
