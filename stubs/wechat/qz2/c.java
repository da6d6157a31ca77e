/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its obfuscated sender of my typing status
 * to the peer. Each signal it sends is kept in signals; the call runs through the framework's host part.
 */
package qz2;

import com.tencent.mm.ui.HostActivity;

import java.util.ArrayList;
import java.util.List;

public class c {
    public final List<String> signals = new ArrayList<>();

    public void d(String talker, int state) {
        HostActivity.hosted(HostActivity.method(c.class, "d", String.class, int.class), this,
                () -> { signals.add(talker + ":" + state); return null; }, talker, state);
    }
}
