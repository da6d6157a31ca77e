/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the voice recorder, writing a SILK
 * .amr file (a 0x02 byte, the #!SILK_V3 header, then length-prefixed frames).
 */
package f81;

import com.tencent.mm.ui.HostActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class l1 {
    public boolean startRecord(String path) {
        return (Boolean) HostActivity.hosted(HostActivity.method(l1.class, "startRecord", String.class), this, () -> {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(2);
                out.write("#!SILK_V3".getBytes(StandardCharsets.US_ASCII));
                for (int frame = 0; frame < 100; frame++) out.write(new byte[]{8, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            return true;
        }, path);
    }
}
