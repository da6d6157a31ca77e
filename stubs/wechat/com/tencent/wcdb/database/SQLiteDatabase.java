/*
 * Stand-in for the host app's database class (com.tencent.wcdb.database.SQLiteDatabase, not
 * rebuilt) over Android's SQLite. The query and update calls that the module hooks run through the
 * framework's host part.
 */
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tencent.mm.ui.HostActivity;

/**
 * Runs over an in-memory Android database, so its tables start empty and last only as long as this
 * object; insert alone skips the framework's host part.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

    public Cursor rawQuery(String sql, Object[] selectionArgs) {
        String[] args = null;
        if (selectionArgs != null) {
            args = new String[selectionArgs.length];
            for (int i = 0; i < args.length; i++) args[i] = String.valueOf(selectionArgs[i]);
        }
        final String[] bound = args;
        return (Cursor) HostActivity.hosted(HostActivity.method(SQLiteDatabase.class, "rawQuery", String.class, Object[].class),
                this, () -> db.rawQuery(sql, bound), sql, selectionArgs);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        HostActivity.hosted(HostActivity.method(SQLiteDatabase.class, "execSQL", String.class, Object[].class),
                this, () -> { db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs); return null; }, sql, bindArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return (Integer) HostActivity.hosted(HostActivity.method(SQLiteDatabase.class, "update", String.class, ContentValues.class, String.class, String[].class),
                this, () -> db.update(table, values, whereClause, whereArgs), table, values, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }
}
