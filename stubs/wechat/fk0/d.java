/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the state of an outgoing voice, its
 * contact in a and its record key in b. Its constructor runs through the framework's host part.
 */
package fk0;

import io.github.libxposed.api.XposedHost;

public class d {
    public String a;
    public String b;

    public d(String a, String b) {
        this.a = a;
        this.b = b;
        try {
            XposedHost.call(d.class.getDeclaredConstructor(String.class, String.class), this, () -> null, a, b);
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
    }
}
