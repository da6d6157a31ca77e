/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the root of the launcher's Me page.
 */
package com.tencent.mm.ui;

import android.content.Context;
import android.widget.LinearLayout;

public class ProfileDispatchTouchEventLayout extends LinearLayout {
    public ProfileDispatchTouchEventLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
