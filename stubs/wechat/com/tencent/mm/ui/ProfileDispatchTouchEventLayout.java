/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the root of the launcher's Me page.
 * Its first entries sit in a list, the others are plain rows below it.
 */
package com.tencent.mm.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileDispatchTouchEventLayout extends LinearLayout {
    public ProfileDispatchTouchEventLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("服务", "收藏", "朋友圈", "作品"))));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        for (String label : new String[]{"表情", "小店与卡包", "设置"}) {
            LinearLayout row = new LinearLayout(context);
            TextView text = new TextView(context);
            text.setText(label);
            row.addView(text);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        }
    }
}
