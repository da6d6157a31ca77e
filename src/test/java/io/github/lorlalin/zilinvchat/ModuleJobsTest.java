/*
 * Robolectric tests that load the module with chosen remote preferences and check each feature by
 * its effect on host screens. The effects checked are log lines and hook counts, hidden rows in
 * the launcher list, the WXID pill and its dialog, extras on gallery launches, and the value
 * stored for an outgoing voice record. Each test first builds an editor with settings() and passes
 * it to load(), which commits it and calls XposedHost.load, so the module reads exactly that
 * configuration. Helpers run the main looper in fixed steps and search view trees by label text,
 * so the asserts see the state after pending posts have run.
 */
package io.github.lorlalin.zilinvchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;


import com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI;
import com.tencent.mm.plugin.profile.ui.ContactInfoUI;
import com.tencent.mm.plugin.sns.ui.SnsUploadUI;
import com.tencent.mm.ui.LauncherUI;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.service.XposedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import f81.c1;
import f81.m1;

@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    /**
     * Full class name of the gallery screen; gallery() targets it under the host package so the
     * start hooks see a gallery launch.
     */
    private static final String GALLERY = "com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI";

    /** Writes every switch off (some default on when missing), then the given ones on, and loads the module. */
    private static SharedPreferences.Editor settings(String... on) {
        ShadowLooper.idleMainLooper(); // the settings app's own start-up sync runs first
        // Clearing before writing means no switch from an earlier load survives into this
        // configuration.
        SharedPreferences.Editor editor = new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear();
        for (String key : new String[]{"hide_shop_cards", "show_friend_wxid", "default_original_image", "allow_more_than_nine_images"})
            editor.putBoolean(key, false);
        // Names in on are written after the forced-off keys, so a name in both ends true; callers
        // can chain more puts on the returned editor before load() commits, as m9 does with an
        // int.
        for (String key : on) editor.putBoolean(key, true);
        return editor;
    }

    /**
     * commit() writes synchronously, so the values are stored before XposedHost.load runs; m1
     * expects one hook in total after a first load that installed none and a second with one
     * switch on.
     */
    private static void load(SharedPreferences.Editor editor) throws Exception {
        editor.commit();
        XposedHost.load(ModuleJobsTest.class.getClassLoader());
    }

    /**
     * Returns only the message texts under the module's tag, in order; this helper removes
     * nothing, so tests check membership rather than position.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag("ZilinVchat").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void frames() {
        // Ten steps of 100 ms advance the looper clock by one second in total, running posts
        // delayed by up to that long which a plain idle would leave queued.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, or null;
     * callers dereference the result, so a missing label fails as a NullPointerException.
     */
    private static TextView label(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = label(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Launches a screen as the framework does, its creation going through Instrumentation.callActivityOnCreate. */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) throws Throwable {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Creation runs by invoking Instrumentation.callActivityOnCreate through XposedHost with
        // no saved state, so hooks on that method see the activity before the later lifecycle
        // steps.
        XposedHost.invoke(Instrumentation.class.getDeclaredMethod("callActivityOnCreate", Activity.class, Bundle.class),
                ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation(), controller.get(), null);
        // The controller goes on from start; its own create step is not used here.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Explicit intent naming the host package and GALLERY; callers add extras and keep this same
     * instance to read what the hooks wrote into it.
     */
    private static Intent gallery() {
        return new Intent().setComponent(new ComponentName("com.tencent.mm", GALLERY));
    }

    @Test
    public void m1_configIsReadAndOnlyEnabledFeaturesHook() throws Exception {
        // With no switch on, each feature is off or absent, so no hook may be installed.
        load(settings());
        assertTrue(logs().contains("ENTRY_HIDE_CONFIG meMoments=false works=false stickers=false cards=false"));
        assertTrue(logs().contains("ALL_FEATURES_DISABLED"));
        assertEquals(0, XposedHost.hookedCount());

        // Turning on only WXID display must add exactly one hook, on Activity.onPostResume, which
        // shows that only enabled features hook.
        load(settings("show_friend_wxid"));
        assertTrue(logs().contains("WXID_CONFIG enabled=true"));
        assertTrue(logs().contains("HOOK_OK Activity.onPostResume"));
        assertEquals(1, XposedHost.hookedCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void m2_meRowsWithHideOnAreHiddenAndAReusedListRowComesBack() throws Exception {
        // hide_moments is not among the forced-off keys, so it is turned on here by name together
        // with the shop-and-cards switch.
        load(settings("hide_moments", "hide_shop_cards"));
        LauncherUI launcher = Robolectric.buildActivity(LauncherUI.class).setup().get();
        View decor = launcher.getWindow().getDecorView();
        frames();
        // The moments row is collapsed to INVISIBLE with a height of 1 rather than GONE, while the
        // shop-and-cards row is hidden through its parent being GONE.
        TextView moments = label(decor, "朋友圈");
        assertEquals(View.INVISIBLE, moments.getVisibility());
        assertEquals(1, moments.getLayoutParams().height);
        assertEquals(View.GONE, ((View) label(decor, "小店与卡包").getParent()).getVisibility());
        // Each kept label is passed as the assert message, so a failure names the missing entry.
        for (String kept : new String[]{"服务", "收藏", "作品", "表情", "设置"}) assertTrue(kept, label(decor, kept).isShown());

        // The list reuses the collapsed row for another entry: the row is restored.
        int height = label(decor, "作品").getLayoutParams().height;
        ((ArrayAdapter<String>) ((android.widget.ListView) moments.getParent()).getAdapter()).remove("朋友圈");
        // Removing the first entry from the ArrayAdapter makes the ListView rebind the same
        // TextView to the next entry; a normal row's height was read just before for the
        // comparison.
        frames();
        // The reused view now shows the next entry and must have its visibility and height
        // restored to match a normal row.
        assertEquals("作品", moments.getText().toString());
        assertEquals(View.VISIBLE, moments.getVisibility());
        assertEquals(height, moments.getLayoutParams().height);
    }

    @Test
    public void m3_contactScreenGetsOneWxidPillWithItsDialog() throws Exception {
        load(settings("show_friend_wxid"));
        ActivityController<ContactInfoUI> contact = Robolectric.buildActivity(ContactInfoUI.class,
                new Intent().putExtra("Contact_User", "wxid_abc123")).setup();
        // The pause and resume cycle runs onPostResume again, and content still holding one child
        // shows the pill is not added twice.
        contact.pause().resume();
        View content = contact.get().findViewById(android.R.id.content);
        assertEquals(1, ((ViewGroup) content).getChildCount());
        label(content, "查看 WXID").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wxid_abc123", shadowOf(dialog).getMessage().toString());
        // The positive button copies the id; the looper is idled so the copy finishes before the
        // clipboard is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) contact.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("wxid_abc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An extra without the wxid_ prefix still opens the dialog, and its message carries a
        // format notice.
        ContactInfoUI other = Robolectric.buildActivity(ContactInfoUI.class, new Intent().putExtra("Contact_User", "zhangsan")).setup().get();
        label(other.findViewById(android.R.id.content), "查看 WXID").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("不是 wxid_ 格式"));

        // With no Contact_User extra at all, the dialog is told apart by its title.
        ContactInfoUI none = Robolectric.buildActivity(ContactInfoUI.class).setup().get();
        label(none.findViewById(android.R.id.content), "查看 WXID").performClick();
        assertEquals("未取得 WXID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void m4_galleryGetsOriginalImageFlagAndTickedBox() throws Throwable {
        load(settings("default_original_image"));
        LauncherUI launcher = Robolectric.buildActivity(LauncherUI.class).setup().get();
        Intent intent = gallery();
        // The start hook writes send_raw_img into the very Intent passed in, so the caller's
        // object shows the flag afterwards.
        launcher.startActivityForResult(intent, 1);
        assertTrue(intent.getBooleanExtra("send_raw_img", false));

        // Opening the gallery with that intent must leave the original-image checkbox ticked once
        // delayed work has run.
        AlbumPreviewUI album = launch(AlbumPreviewUI.class, intent);
        frames();
        assertTrue(((CheckBox) label(album.getWindow().getDecorView(), "原图")).isChecked());
    }

    @Test
    public void m5_galleryCapNineIsRaisedExceptForMomentsAndExistingGenericCapKept() throws Throwable {
        load(settings("allow_more_than_nine_images"));
        LauncherUI launcher = Robolectric.buildActivity(LauncherUI.class).setup().get();
        // Started from the launcher, a cap of 9 is raised to 99, and max_select_count is added
        // with the same value.
        Intent chat = gallery().putExtra("max_image_count", 9);
        launcher.startActivityForResult(chat, 1);
        assertEquals(99, chat.getIntExtra("max_image_count", 0));
        assertEquals(99, chat.getIntExtra("max_select_count", 0));

        // Started from the moments upload screen, the cap of 9 stays and no select count is added.
        SnsUploadUI moments = Robolectric.buildActivity(SnsUploadUI.class).setup().get();
        Intent post = gallery().putExtra("max_image_count", 9);
        moments.startActivityForResult(post, 1);
        assertEquals(9, post.getIntExtra("max_image_count", 0));
        assertFalse(post.hasExtra("max_select_count"));

        // A launch that did not pass the start hooks is patched before creation; a generic cap present is kept.
        AlbumPreviewUI album = launch(AlbumPreviewUI.class, gallery().putExtra("max_image_count", 9).putExtra("max_select_count", 30));
        // Here max_image_count still goes from 9 to 99, while the max_select_count of 30 passed in
        // is kept.
        assertEquals(99, album.getIntent().getIntExtra("max_image_count", 0));
        assertEquals(30, album.getIntent().getIntExtra("max_select_count", 0));
    }

    @Test
    public void m9_outgoingVoiceRecordGetsChosenDurationOnly() throws Exception {
        // putInt chains on the editor before load() commits it, setting the chosen seconds to 7.
        load(settings("voice_duration_spoof_enabled").putInt("voice_duration_spoof_seconds", 7));
        m1 storage = new m1();
        c1 outgoing = new c1();
        outgoing.l = 2300;
        // Through nk0.g.send, a record with l of 2300 is expected in storage with l of 7000, that
        // is the 7 chosen seconds times 1000.
        assertTrue(nk0.g.send(storage, outgoing));
        assertEquals(7000, storage.rows.get(0).l);

        c1 elsewhere = new c1();
        elsewhere.l = 2300;
        // Calling u1 directly instead of through send must leave l at 2300, so only the send path
        // changes the value.
        assertTrue(storage.u1(elsewhere));
        assertEquals(2300, storage.rows.get(1).l);
    }
}
