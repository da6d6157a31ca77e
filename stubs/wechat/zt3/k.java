/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its obfuscated handler of an incoming
 * revoke, which replaces the revoked message with its gray revoke line; runs through the host part.
 */
package zt3;

import android.content.ContentValues;

import com.tencent.mm.ui.HostActivity;
import com.tencent.wcdb.database.SQLiteDatabase;

public class k {
    private final SQLiteDatabase db;

    public k(SQLiteDatabase db) {
        this.db = db;
    }

    public void a(b revoke) {
        HostActivity.hosted(HostActivity.method(k.class, "a", b.class), this, () -> {
            ContentValues line = new ContentValues();
            line.put("type", p.SYSTEM_TYPE);
            line.put("content", revoke.c);
            db.update("message", line, "talker = ? AND svr_id = ?", new String[]{revoke.a, String.valueOf(revoke.b)});
            return null;
        }, revoke);
    }
}
