/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): a chat message record, with the fields
 * the module reads.
 */
package com.tencent.mm.storage;

public class e9 {
    public int field_type;
    public int field_isSend;
    public long field_msgId;
    public String field_imgPath;
    public String field_content;
}
