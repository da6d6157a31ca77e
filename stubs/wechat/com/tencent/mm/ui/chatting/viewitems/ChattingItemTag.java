/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the tag of a chat view item, holding
 * its message.
 */
package com.tencent.mm.ui.chatting.viewitems;

import com.tencent.mm.storage.e9;

public class ChattingItemTag {
    public final e9 message;

    public ChattingItemTag(e9 message) {
        this.message = message;
    }
}
