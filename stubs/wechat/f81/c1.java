/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): a voice message's storage record;
 * l is its duration in milliseconds.
 */
package f81;

public class c1 {
    public int l;
}
