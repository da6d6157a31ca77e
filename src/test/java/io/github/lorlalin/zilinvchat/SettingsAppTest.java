/*
 * Robolectric tests of the settings screen, opened through the package's launch intent, with
 * controls found by content description or exact text. Each action is checked against both the
 * local preferences and the remote store that the module reads. The remote store is cleared before
 * every test, so any value found there was written by the screen's sync. Helpers find related
 * views by position: the status line sits just before the re-sync button, and a bar's value label
 * is the last child of the header before it. Input arrives as clicks, key presses and touch
 * events, so the screen's own listeners run.
 */
package io.github.lorlalin.zilinvchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.service.XposedService;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {
    /**
     * Status text expected while the framework service is connected and the last sync succeeded.
     */
    private static final String SYNCED = "已同步到框架 · 重启微信后生效";
    /**
     * Same remote preference group name the module loads from, created once per test instance.
     */
    private final SharedPreferences remote = new XposedService().getRemotePreferences("zilin_hide_me_v1");
    private SharedPreferences local;
    private MainActivity activity;

    @Before
    public void clearRemote() {
        remote.edit().clear().commit();
        // local is only looked up here; each test clears or fills it itself before open().
        local = RuntimeEnvironment.getApplication().getSharedPreferences("zilin_local_settings", Context.MODE_PRIVATE);
    }

    private void open() {
        // The package's launch intent opens the screen as the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.github.lorlalin.zilinvchat");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling lets start-up work posted to the main looper finish, so status() and the stores
        // reflect it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first view, the root included, that satisfies match, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T described(String prefix) {
        View found = find(activity.getWindow().getDecorView(), v -> v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(prefix));
        assertNotNull(prefix, found);
        return (T) found;
    }

    private TextView text(String value) {
        // contentEquals compares against whatever CharSequence the TextView holds, styled or
        // plain.
        View found = find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && value.contentEquals(((TextView) v).getText()));
        assertNotNull(value, found);
        return (TextView) found;
    }

    /** The status line sits right above the re-sync button. */
    private String status() {
        View button = text("重新同步设置");
        ViewGroup root = (ViewGroup) button.getParent();
        // Takes the sibling one index before the button in the same parent, so the status line
        // must stay directly above it.
        return ((TextView) root.getChildAt(root.indexOfChild(button) - 1)).getText().toString();
    }

    /** The value label sits in the header just above the bar. */
    private static String label(SeekBar bar) {
        ViewGroup card = (ViewGroup) bar.getParent();
        // The header is the bar's previous sibling in its card and the label is the header's last
        // child; with 40 stored for the right margin it reads "40 dp".
        ViewGroup header = (ViewGroup) card.getChildAt(card.indexOfChild(bar) - 1);
        return ((TextView) header.getChildAt(header.getChildCount() - 1)).getText().toString();
    }

    /**
     * Clicks the control's parent, as a user taps the whole settings row rather than the switch.
     */
    private void row(View child) {
        ((View) child.getParent()).performClick();
    }

    /** One press of the right arrow key on the focused bar, as from a keyboard. */
    private void keyRight(SeekBar bar) {
        // The bar needs focus to get the key, and both down and up are sent to make one press.
        bar.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private static void touch(SeekBar bar, int action, float fraction) {
        // Maps fraction onto the padded track at mid-height: 0 is the left padding edge and 1 the
        // right one, so 0.5 is the track's middle.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // The pooled event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void launcherShowsEverySectionStoredValuesAndSyncedStatus() {
        // Values stored locally before opening must appear on screen.
        local.edit().clear().putInt("mark_all_read_right_margin_dp", 40).putBoolean("typing_status_hidden", true).commit();
        open();
        assertTrue(activity.getApplication() instanceof ModuleApp);
        for (String heading : new String[]{"我的页面 · 入口管理", "好友资料 · WXID", "图片发送 · 原图", "图片发送 · 数量限制",
                "首页界面 · 悬浮导航", "会话管理 · 一键全部已读", "语音转发 · 原生链路接入", "语音消息 · 伪装显示时长",
                "聊天隐私 · 正在输入状态", "聊天隐私 · 防止撤回"}) {
            text(heading);
        }
        // Every entry in HideSettings.TITLES must have a control described with the hide prefix.
        for (String title : HideSettings.TITLES) described("隐藏" + title);
        assertEquals("40 dp", label(described("全部已读按钮距右侧")));
        assertTrue(((Switch) described("屏蔽我的正在输入状态")).isChecked());
        // The shop-and-cards switch is checked although local storage was cleared, so it defaults
        // on.
        assertTrue(((Switch) described("隐藏小店与卡包")).isChecked());
        assertEquals(SYNCED, status());
    }

    @Test
    public void moduleReadsWhatTheScreenSynced() throws Exception {
        local.edit().clear().commit();
        open();
        ((Switch) described("启用悬浮底部导航栏")).performClick();
        keyRight(described("悬浮导航透明度"));
        assertEquals(55, local.getInt("floating_nav_alpha_percent", 0));
        // Loading the module afterwards must log the synced navigation values, with scale still at
        // 50 and alpha at 55.
        XposedHost.load(getClass().getClassLoader());
        assertTrue(ShadowLog.getLogsForTag("ZilinVchat").stream().anyMatch(
                log -> log.msg.equals("NAV_CONFIG enabled=true scalePercent=50 alphaPercent=55")));
    }

    @Test
    public void switchesAndSlidersSaveAndSyncAndStatusFollowsService() {
        local.edit().clear().commit();
        open();
        Switch moments = described("隐藏朋友圈");
        // A row tap toggles the switch and writes the key to both stores.
        row(moments);
        assertTrue(moments.isChecked());
        assertTrue(local.getBoolean("hide_moments", false));
        assertTrue(remote.getBoolean("hide_moments", false));
        ((Switch) described("查看好友WXID")).performClick();
        assertFalse(remote.getBoolean("show_friend_wxid", true));

        SeekBar scale = described("悬浮导航大小");
        // One right key takes the scale from 50 to 60, a step of 10 percent.
        keyRight(scale);
        assertEquals("60%", label(scale));
        assertEquals(60, remote.getInt("floating_nav_scale_percent", 0));

        SeekBar right = described("全部已读按钮距右侧");
        // Dragging from 10 to 50 percent of the track updates the local value during the move,
        // while remote keeps the default 12 until the finger lifts.
        touch(right, MotionEvent.ACTION_DOWN, 0.1f);
        touch(right, MotionEvent.ACTION_MOVE, 0.5f);
        int dragged = local.getInt("mark_all_read_right_margin_dp", 12);
        assertTrue(dragged > 100);
        assertEquals(12, remote.getInt("mark_all_read_right_margin_dp", 0));
        touch(right, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(dragged, remote.getInt("mark_all_read_right_margin_dp", 0));

        Switch notice = described("显示对方撤回提示");
        // The notice switch stays disabled until anti-revoke is on; tapping its row then changes
        // nothing and writes no key.
        assertFalse(notice.isEnabled());
        row(notice);
        assertFalse(notice.isChecked());
        assertFalse(local.contains("anti_revoke_notice_enabled"));
        // Once anti-revoke is enabled, the same row tap turns the notice on and syncs it.
        row(described("启用防止消息撤回"));
        assertTrue(notice.isEnabled());
        row(notice);
        assertTrue(remote.getBoolean("anti_revoke_notice_enabled", false));

        ModuleApp app = (ModuleApp) activity.getApplication();
        XposedService service = new XposedService();
        // After binding a service and clearing remote, re-sync must write the current settings
        // back, anti_revoke_enabled included.
        app.onServiceBind(service);
        ShadowLooper.idleMainLooper();
        remote.edit().clear().commit();
        text("重新同步设置").performClick();
        assertTrue(remote.getBoolean("anti_revoke_enabled", false));
        assertEquals(SYNCED, status());
        // When the service dies, the status switches to the disconnected text, which says changes
        // stay on the device.
        app.onServiceDied(service);
        ShadowLooper.idleMainLooper();
        assertEquals("框架连接已断开；更改将保存在本机", status());
    }

    @Test
    public void voiceSecondsSavedOnlyWithinOneToSixty() {
        local.edit().clear().commit();
        open();
        EditText input = described("伪装语音时长");
        Switch toggle = described("启用伪装语音时长");
        // Empty, 0 and 61 are each rejected with a field error and a toast, and no seconds key is
        // stored.
        for (String bad : new String[]{"", "0", "61"}) {
            input.setText(bad);
            // The error is cleared each round, so the check sees one set by this save.
            input.setError(null);
            text("保存").performClick();
            assertNotNull(bad, input.getError());
            assertEquals("只允许 1–60 秒", ShadowToast.getTextOfLatestToast());
            assertFalse(local.contains("voice_duration_spoof_seconds"));
            // Turning the toggle on is refused while no valid seconds are saved, and it stays off
            // locally and remotely.
            toggle.performClick();
            assertFalse(toggle.isChecked());
            assertFalse(local.getBoolean("voice_duration_spoof_enabled", false));
        }
        assertFalse(remote.getBoolean("voice_duration_spoof_enabled", true));
        // Both bounds, 1 and 60, are accepted, saved to both stores and confirmed in the toast.
        for (int seconds : new int[]{1, 60}) {
            input.setText(String.valueOf(seconds));
            text("保存").performClick();
            assertEquals(seconds, local.getInt("voice_duration_spoof_seconds", 0));
            assertEquals(seconds, remote.getInt("voice_duration_spoof_seconds", 0));
            assertEquals("已保存 " + seconds + " 秒；重启微信后生效", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void readAllResetRestoresDefaultsMovesSlidersAndSyncs() {
        // Non-default values are stored first so the reset has something to change.
        local.edit().clear().putInt("mark_all_read_alpha_percent", 80).putInt("mark_all_read_scale_percent", 150)
                .putInt("mark_all_read_right_margin_dp", 40).putInt("mark_all_read_bottom_margin_dp", 300).commit();
        open();
        text("恢复全部已读按钮默认外观与位置").performClick();
        String[] bars = {"全部已读按钮透明度", "全部已读按钮大小", "全部已读按钮距右侧", "全部已读按钮距底部"};
        String[] keys = {"mark_all_read_alpha_percent", "mark_all_read_scale_percent",
                "mark_all_read_right_margin_dp", "mark_all_read_bottom_margin_dp"};
        int[] defaults = {50, 100, 12, 108};
        String[] labels = {"50%", "100%", "12 dp", "108 dp"};
        for (int i = 0; i < 4; i++) {
            SeekBar bar = described(bars[i]);
            // Progress equals the value except on the scale bar, which is offset by 10: 100
            // percent shows as progress 90.
            assertEquals(defaults[i] - (i == 1 ? 10 : 0), bar.getProgress());
            assertEquals(labels[i], label(bar));
            assertEquals(defaults[i], local.getInt(keys[i], 0));
            assertEquals(defaults[i], remote.getInt(keys[i], 0));
        }
        assertEquals("已恢复默认；重启微信生效", ShadowToast.getTextOfLatestToast());
    }
}
