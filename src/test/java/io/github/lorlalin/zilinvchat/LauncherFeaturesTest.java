package io.github.lorlalin.zilinvchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.storage.l4;
import com.tencent.mm.ui.LauncherUI;
import com.tencent.wcdb.database.SQLiteDatabase;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.service.XposedService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherFeaturesTest {
    @Test
    public void floatingNavTakesSizeAndOpacityOnceAndKeepsTabClicks() throws Exception {
        ActivityController<LauncherUI> controller = launchWithNav(true);
        LauncherUI launcher = controller.get();
        View bar = launcher.bottomBar;
        assertEquals(0.4f, bar.getAlpha(), 1e-4f);
        assertEquals(0.8f, bar.getScaleX(), 1e-4f);
        assertEquals(0.8f, bar.getScaleY(), 1e-4f);
        assertSame(launcher.findViewById(android.R.id.content), bar.getParent());
        assertTrue(bar.getElevation() > 0);
        texts(bar, "通讯录").get(0).performClick();
        assertEquals("通讯录", launcher.lastTabClicked);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("ZilinVchat").stream().filter(l -> l.msg.startsWith("NAV_FLOAT_APPLIED")).count());

        LauncherUI plain = launchWithNav(false).get();
        assertNotSame(plain.findViewById(android.R.id.content), plain.bottomBar.getParent());
        assertEquals(1f, plain.bottomBar.getAlpha(), 0f);
        assertEquals(1f, plain.bottomBar.getScaleX(), 0f);
    }

    @Test
    public void readAllButtonNeedsTheAppsOwnB0ThenMarksEveryConversationRead() throws Exception {
        new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear()
                .putBoolean("mark_all_read_enabled", true).putInt("mark_all_read_alpha_percent", 30)
                .putInt("mark_all_read_right_margin_dp", 20).putInt("mark_all_read_bottom_margin_dp", 60).commit();
        XposedHost.load(getClass().getClassLoader());
        SQLiteDatabase db = new SQLiteDatabase();
        db.execSQL("CREATE TABLE rconversation (username TEXT, unReadCount INTEGER, unReadMuteCount INTEGER)", null);
        db.execSQL("INSERT INTO rconversation VALUES ('a', 2, 0), ('b', 0, 1), ('c', 5, 0), ('d', 0, 0)", null);
        db.rawQuery("SELECT username FROM rconversation WHERE unReadCount > 0", null).close();
        ActivityController<LauncherUI> controller = Robolectric.buildActivity(LauncherUI.class).setup();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        View root = controller.get().findViewById(android.R.id.content);
        List<TextView> buttons = texts(root, "全部已读");
        assertEquals(1, buttons.size());
        TextView button = buttons.get(0);
        float density = root.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        assertEquals(Math.round(20 * density), params.rightMargin);
        assertEquals(Math.round(60 * density), params.bottomMargin);
        assertEquals(0.3f, button.getAlpha(), 1e-4f);

        button.performClick();
        runUntilToast("原生已读接口尚未初始化");
        assertEquals(8, unread(db));

        assertTrue(new l4(db).b0("a"));
        assertEquals(6, unread(db));
        button.performClick();
        runUntilToast("已全部已读");
        assertEquals(0, unread(db));
    }

    private ActivityController<LauncherUI> launchWithNav(boolean on) throws Exception {
        new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear().putBoolean("floating_bottom_nav", on)
                .putInt("floating_nav_scale_percent", 80).putInt("floating_nav_alpha_percent", 40).commit();
        XposedHost.load(getClass().getClassLoader());
        ActivityController<LauncherUI> controller = Robolectric.buildActivity(LauncherUI.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static int unread(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT SUM(unReadCount + unReadMuteCount) FROM rconversation", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The worker threads sleep in real time and post to the main looper, which is idled meanwhile. */
    private static void runUntilToast(String prefix) throws InterruptedException {
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }

    private static List<TextView> texts(View view, String text) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i), text));
        return found;
    }
}
