/*
 * Robolectric tests of forwarding a received voice message. forward() turns on
 * voice_forward_probe_enabled, loads the module, adds a type-34 message to a chat, long-presses it
 * and taps the forward entry found in the menu by tag. The first test writes a voice file under
 * MicroMsg/voice2 and carries the contact picker's result back into the chat. It then checks the
 * exact bytes sent and the original length. The other tests check refusal when the file is missing
 * or does not start with the SILK header, including that a refused file clears an earlier arming.
 */
package io.github.lorlalin.zilinvchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tencent.mm.storage.e9;
import com.tencent.mm.ui.chatting.ChattingUI;
import com.tencent.mm.ui.contact.ContactPickerUI;

import io.github.libxposed.api.XposedHost;
import io.github.libxposed.service.XposedService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceForwardTest {
    /**
     * Chat screen from the latest forward() call, read for started activities and delivered
     * results.
     */
    private ChattingUI chat;

    /** Long-presses a received voice message in the chat and taps 转发 in its menu. */
    private void forward(String key) throws Exception {
        new XposedService().getRemotePreferences("zilin_hide_me_v1").edit().clear()
                .putBoolean("voice_forward_probe_enabled", true).commit();
        XposedHost.load(getClass().getClassLoader());
        // sent is reset, so bytes left by an earlier test cannot pass the check.
        nk0.x.sent = null;
        chat = Robolectric.buildActivity(ChattingUI.class).setup().get();
        e9 message = new e9();
        message.field_type = 34;
        message.field_msgId = 41;
        message.field_imgPath = key;
        // The voicelength of 3200 is the value the forwarded record is expected to carry as l.
        message.field_content = "<msg><voicemsg voicelength=\"3200\" /></msg>";
        View item = chat.addVoice(message);
        // The one-second idle lets the item settle before the long press, and the 200 ms idle lets
        // the menu show before its entry is looked up by tag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        item.performLongClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        chat.menu.getContentView().findViewWithTag("zilin_voice_forward_demo").performClick();
    }

    @Test
    public void receivedVoiceGoesOutThroughThePickedContactsPlaceholder() throws Throwable {
        // File contents are one byte 2, the SILK_V3 header, and then 600 random bytes; seed 7
        // gives the same bytes on every run.
        ByteArrayOutputStream silk = new ByteArrayOutputStream();
        silk.write(2);
        silk.write("#!SILK_V3".getBytes("US-ASCII"));
        byte[] frames = new byte[600];
        new Random(7).nextBytes(frames);
        silk.write(frames);
        // The file sits in MicroMsg/voice2 beside the files directory, named by the message's
        // imgPath plus .amr.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "MicroMsg/voice2");
        folder.mkdirs();
        Files.write(new File(folder, "msg_0a1b2c3d.amr").toPath(), silk.toByteArray());

        forward("msg_0a1b2c3d");
        // The forward tap starts the picker for a result; the picker is built from that intent, a
        // contact is picked, and its result code and data are fed back to the chat.
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        ContactPickerUI picker = Robolectric.buildActivity(ContactPickerUI.class, started.intent).setup().get();
        picker.pick("wxid_friend");
        shadowOf(chat).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two seconds of idling let the forward finish before the checks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The bytes sent must equal the whole file, leading byte included.
        assertArrayEquals(silk.toByteArray(), nk0.x.sent);
        assertEquals(3200, chat.voice.storage.rows.get(0).l);
        assertEquals("语音已转发", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceWithoutFileIsRefusedWithoutPicker() throws Exception {
        // No file exists for this key, so a toast asks to play the voice first, no picker starts
        // and nothing is armed.
        forward("msg_missing0");
        assertEquals("无法读取所选语音。请先播放收到的语音，再长按选择转发", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
        assertFalse(ShadowLog.getLogsForTag("ZilinVchat").stream().anyMatch(log -> log.msg.startsWith("VOICE_RELAY_ARM")));
    }

    @Test
    public void rejectedVoiceLeavesNoEarlierRecordingArmedForTheContact() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File earlier = new File(folder, "msg_earlier0.amr");
        File unreadable = new File(folder, "msg_notsilk0.amr");
        Files.write(earlier.toPath(), "#!SILK_V3 voice frames".getBytes("US-ASCII"));
        Files.write(unreadable.toPath(), "plain text, not a voice".getBytes("US-ASCII"));

        // The first call arms with a file that starts with the SILK header; the second, with plain
        // text, gets the same refusal as a missing file and must leave nothing armed, so the
        // earlier file cannot go to that contact.
        VoiceForwardRelay.armForNative(earlier, "wxid_friend");
        assertEquals("无法读取所选语音。请先播放收到的语音，再长按选择转发",
                VoiceForwardRelay.armForNative(unreadable, "wxid_friend"));
        assertFalse(VoiceForwardRelay.isNativeArmed());
    }
}
