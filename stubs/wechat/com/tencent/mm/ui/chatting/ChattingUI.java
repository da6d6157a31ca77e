/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its chat screen. It holds the chat's
 * voice controller xm.y0, shows messages as items tagged with their message, and a long press on
 * an item shows the gl5.d5 menu in a PopupWindow. Long press, showing the menu and onActivityResult
 * run through the framework's host part.
 */
package com.tencent.mm.ui.chatting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tencent.mm.storage.e9;
import com.tencent.mm.ui.HostActivity;
import com.tencent.mm.ui.chatting.viewitems.ChattingItemTag;

public class ChattingUI extends HostActivity {
    public LinearLayout list;
    public PopupWindow menu;
    public xm.y0 voice;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
        voice = new xm.y0(this, false);
    }

    public View addVoice(e9 message) {
        Item item = new Item(this);
        item.setTag(new ChattingItemTag(message));
        item.setOnLongClickListener(view -> {
            menu = new PopupWindow(new gl5.d5(this), -2, -2);
            hosted(method(PopupWindow.class, "showAtLocation", View.class, int.class, int.class, int.class), menu,
                    () -> { menu.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0); return null; }, view, Gravity.NO_GRAVITY, 0, 0);
            return true;
        });
        list.addView(item, -1, 100);
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        hosted(method(ChattingUI.class, "onActivityResult", int.class, int.class, Intent.class), this,
                () -> { super.onActivityResult(requestCode, resultCode, data); return null; }, requestCode, resultCode, data);
    }

    static class Item extends FrameLayout {
        Item(Context context) {
            super(context);
        }

        @Override
        public boolean performLongClick() {
            return (Boolean) hosted(method(android.view.View.class, "performLongClick"), this, super::performLongClick);
        }
    }
}
