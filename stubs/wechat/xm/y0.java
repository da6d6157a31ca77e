/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the chat's voice controller. e starts
 * recording a voice to a contact (f81.l1.startRecord into the app's voice folder, named with a new
 * record key); f stops and sends it (fk0.d state, its f81.c1 record written to storage by the send
 * step nk0.g, nk0.x upload). Its constructor, e and the calls it makes run through the framework's
 * host part.
 */
package xm;

import android.content.Context;

import com.tencent.mm.storage.e9;
import com.tencent.mm.ui.HostActivity;

import io.github.libxposed.api.XposedHost;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class y0 {
    private final Context context;
    private final f81.l1 recorder = new f81.l1();
    public final f81.m1 storage = new f81.m1();
    private String talker;
    private String key;
    private String path;

    public y0(Context context, boolean flag) {
        this.context = context;
        try {
            XposedHost.call(y0.class.getDeclaredConstructor(Context.class, boolean.class), this, () -> null, context, flag);
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
    }

    public void e(String talker, e9 context, String scene) {
        HostActivity.hosted(HostActivity.method(y0.class, "e", String.class, e9.class, String.class), this, () -> {
            File folder = new File(this.context.getFilesDir().getParentFile(), "MicroMsg/voice2");
            folder.mkdirs();
            this.talker = talker;
            key = "rec" + Long.toHexString(System.nanoTime());
            path = new File(folder, key + ".amr").getAbsolutePath();
            recorder.startRecord(path);
            return null;
        }, talker, context, scene);
    }

    public void f() {
        fk0.d state = new fk0.d(talker, key);
        f81.c1 record = new f81.c1();
        record.b = key;
        record.c = talker;
        record.l = (int) (new File(path).length() - 10) / 10 * 20; // 20 ms a frame after the header
        nk0.g.send(storage, record);
        new nk0.x(state, path).E(new ab6.l(), new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { }
        });
    }
}
