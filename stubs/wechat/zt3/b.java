/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its obfuscated revoke system message:
 * the conversation (a), the revoked message's server id (b) and the replace text (c).
 */
package zt3;

public class b {
    public String a;
    public long b;
    public String c;

    public b(String talker, long svrId, String replaceText) {
        a = talker;
        b = svrId;
        c = replaceText;
    }
}
