/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): a step of the outgoing voice send,
 * which writes the recorded voice to the voice storage.
 */
package nk0;

import f81.c1;
import f81.m1;

public final class g {
    private g() {
    }

    public static boolean send(m1 storage, c1 record) {
        return storage.u1(record);
    }
}
