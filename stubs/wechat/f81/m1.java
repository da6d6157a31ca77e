/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the voice storage. Its write u1 runs
 * through the framework's host part, as the app's process would run it.
 */
package f81;

import com.tencent.mm.ui.HostActivity;

import java.util.ArrayList;
import java.util.List;

public class m1 {
    public final List<c1> rows = new ArrayList<>();

    public boolean u1(c1 record) {
        return (Boolean) HostActivity.hosted(HostActivity.method(m1.class, "u1", c1.class), this, () -> rows.add(record), record);
    }
}
