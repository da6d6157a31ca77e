/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): a voice message's storage record;
 * b is its record key, c its recipient and l its duration in milliseconds.
 */
package f81;

public class c1 {
    public String b;
    public String c;
    public int l;
}
