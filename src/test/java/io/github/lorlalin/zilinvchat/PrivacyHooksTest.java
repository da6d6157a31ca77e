/*
 * Robolectric tests for two chat-privacy switches: withholding typing signals and keeping messages
 * that a peer revokes. Each test clears the remote store, writes the switches under test, commits,
 * and calls XposedHost.load before building any screen. The revoke test fills a message table
 * through p and passes revoke events to k. It then reads each talker's rows back in creation
 * order.
 */
package io.github.lorlalin.zilinvchat;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.tencent.mm.plugin.compose.ComposeChatUI;
import com.tencent.mm.ui.HostActivity;
import com.tencent.wcdb.database.SQLiteDatabase;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.service.XposedService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zt3.b;
import zt3.k;
import zt3.p;

@RunWith(RobolectricTestRunner.class)
public class PrivacyHooksTest {
    /**
     * Notice text expected as a separate type-90 row after a message that a peer tried to revoke.
     */
    private static final String NOTICE = "对方尝试撤回了一条消息（已阻止）";

    @Test
    public void typingSignalIsWithheldOnlyWhenHiddenWhileMessagesStillSend() throws Exception {
        // Runs the same flow with the switch on and then off, reloading the module each time with
        // that pass's value.
        for (boolean hidden : new boolean[]{true, false}) {
            new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear()
                    .putBoolean("typing_status_hidden", hidden).commit();
            XposedHost.load(getClass().getClassLoader());
            ComposeChatUI chat = Robolectric.buildActivity(ComposeChatUI.class).setup().get();
            chat.input.setText("hi");
            chat.send.performClick();
            // Sending works in both passes; only the typing signals differ, empty when hidden and
            // one TALKER:1 entry otherwise.
            assertEquals(List.of("hi"), chat.sent);
            assertEquals(hidden ? Collections.emptyList() : List.of(ComposeChatUI.TALKER + ":1"), chat.typing.signals);
        }
    }

    @Test
    public void peerRevokeKeepsMessageWithOneNoticeWhileOwnAndUnreadableRevokesRun() throws Exception {
        new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear()
                .putBoolean("anti_revoke_enabled", true).putBoolean("anti_revoke_notice_enabled", true).commit();
        XposedHost.load(getClass().getClassLoader());
        Robolectric.buildActivity(HostActivity.class).setup();
        SQLiteDatabase db = new SQLiteDatabase();
        p store = new p(db);
        k handler = new k(db);
        store.b(row(1001, "peer_a", "hello", 10));
        store.b(row(1002, "peer_a", "mine", 20));
        store.b(row(1003, "peer_a", "other", 30));
        // peer_b has two rows sharing svr_id 2001, so its revoke matches more than one message.
        store.b(row(2001, "peer_b", "twin 1", 10));
        store.b(row(2001, "peer_b", "twin 2", 20));

        // Revoke text quoting a name counts as a peer revoke, while the own-revoke text and the
        // unrelated text must let the revoke go through.
        handler.a(new b("peer_a", 1001, "\"A\" 撤回了一条消息"));
        handler.a(new b("peer_a", 1002, "你撤回了一条消息"));
        handler.a(new b("peer_a", 1003, "消息已更新"));
        handler.a(new b("peer_b", 2001, "\"B\" 撤回了一条消息"));

        // For peer_a, 1001 keeps its content with one notice row after it, while 1002 and 1003 are
        // replaced by their event text as type 90.
        assertEquals(List.of("hello", NOTICE + "/90", "你撤回了一条消息/90", "消息已更新/90"), contents(db, "peer_a"));
        // Neither twin row is replaced or followed by a notice.
        assertEquals(List.of("twin 1", "twin 2"), contents(db, "peer_b"));
    }

    /**
     * Builds a type-1 row with the columns that contents() filters and sorts by, plus the svr_id
     * that revoke events name.
     */
    private static ContentValues row(long svrId, String talker, String content, long createTime) {
        ContentValues values = new ContentValues();
        values.put("svr_id", svrId);
        values.put("talker", talker);
        values.put("type", 1);
        values.put("content", content);
        values.put("create_time", createTime);
        return values;
    }

    private static List<String> contents(SQLiteDatabase db, String talker) {
        List<String> rows = new ArrayList<>();
        // Ordering by create_time and then msg_id keeps rows with equal times stable; type-1 rows
        // show bare content, and others get /type appended.
        try (Cursor cursor = db.rawQuery("SELECT content, type FROM message WHERE talker = ? ORDER BY create_time, msg_id", new Object[]{talker})) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + (cursor.getInt(1) == 1 ? "" : "/" + cursor.getInt(1)));
        }
        return rows;
    }
}
