/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the gallery's album screen, with its
 * "原图" (original image) check box, unticked when the screen opens.
 */
package com.tencent.mm.plugin.gallery.ui;

import android.os.Bundle;
import android.widget.CheckBox;

import com.tencent.mm.ui.HostActivity;

public class AlbumPreviewUI extends HostActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        CheckBox original = new CheckBox(this);
        original.setText("原图");
        setContentView(original);
    }
}
