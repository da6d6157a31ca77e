/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): a chat screen whose text input sends my
 * typing status as the user types, and whose send button sends the message (kept in sent).
 */
package com.tencent.mm.plugin.compose;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tencent.mm.ui.HostActivity;

import java.util.ArrayList;
import java.util.List;

public class ComposeChatUI extends HostActivity {
    public static final String TALKER = "wxid_peer";
    public final qz2.c typing = new qz2.c();
    public final List<String> sent = new ArrayList<>();
    public EditText input;
    public Button send;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        input = new EditText(this);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) typing.d(TALKER, 1);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        send = new Button(this);
        send.setOnClickListener(view -> {
            sent.add(input.getText().toString());
            input.setText("");
        });
        root.addView(input);
        root.addView(send);
        setContentView(root);
    }
}
