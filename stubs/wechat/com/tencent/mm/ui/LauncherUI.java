/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its launcher screen, with a page area
 * holding the Me page and the bottom bar of four tabs, each tab with its own click listener.
 */
package com.tencent.mm.ui;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LauncherUI extends HostActivity {
    public static final String[] TABS = {"微信", "通讯录", "发现", "我"};
    public LinearLayout bottomBar;
    public String lastTabClicked;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout pages = new FrameLayout(this);
        pages.addView(new ProfileDispatchTouchEventLayout(this));
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        bottomBar = new LinearLayout(this);
        for (String label : TABS) {
            TextView tab = new TextView(this);
            tab.setText(label);
            tab.setOnClickListener(view -> lastTabClicked = label);
            bottomBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
