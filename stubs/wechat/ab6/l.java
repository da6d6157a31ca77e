/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the first argument of the voice upload.
 */
package ab6;

public class l {
}
