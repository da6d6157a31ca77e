/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the content of a message's long-press
 * menu, a row of clickable cells, one of them 收藏.
 */
package gl5;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class d5 extends LinearLayout {
    public d5(Context context) {
        super(context);
        for (String label : new String[]{"复制", "收藏", "删除"}) {
            LinearLayout cell = new LinearLayout(context);
            cell.setClickable(true);
            TextView text = new TextView(context);
            text.setText(label);
            cell.addView(text);
            addView(cell);
        }
    }
}
