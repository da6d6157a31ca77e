/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the voice upload, its request in i.
 * E runs through the framework's host part; its own part sends the recorded file, kept in sent.
 */
package nk0;

import com.tencent.mm.ui.HostActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import kotlin.coroutines.Continuation;

public class x {
    public static byte[] sent;
    private final Object i;
    private final String path;

    public x(Object request, String path) {
        this.i = request;
        this.path = path;
    }

    public Object E(ab6.l task, Continuation<Object> continuation) {
        return HostActivity.hosted(HostActivity.method(x.class, "E", ab6.l.class, Continuation.class), this, () -> {
            sent = Files.readAllBytes(Paths.get(path));
            return 0;
        }, task, continuation);
    }
}
