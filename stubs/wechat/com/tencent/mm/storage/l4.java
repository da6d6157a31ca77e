/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its conversation storage, whose b0
 * marks one conversation read in the wcdb database. The call runs through the framework's host
 * part, where the module hooks it.
 */
package com.tencent.mm.storage;

import com.tencent.mm.ui.HostActivity;
import com.tencent.wcdb.database.SQLiteDatabase;

public class l4 {
    private final SQLiteDatabase db;

    public l4(SQLiteDatabase db) {
        this.db = db;
    }

    public boolean b0(String username) {
        return (Boolean) HostActivity.hosted(HostActivity.method(l4.class, "b0", String.class), this, () -> {
            db.execSQL("UPDATE rconversation SET unReadCount = 0, unReadMuteCount = 0 WHERE username = ?", new Object[]{username});
            return true;
        }, username);
    }
}
