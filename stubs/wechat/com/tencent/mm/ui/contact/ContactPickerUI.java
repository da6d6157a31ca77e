/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): its contact picker screen, answering
 * the picked contact in the Contact_User extra. Activity.setResult is final, so it is called
 * through the framework's host part where the app calls it.
 */
package com.tencent.mm.ui.contact;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.ui.HostActivity;

import io.github.libxposed.api.XposedHost;

public class ContactPickerUI extends HostActivity {
    public void pick(String contact) throws Throwable {
        XposedHost.invoke(method(Activity.class, "setResult", int.class, Intent.class), this,
                Activity.RESULT_OK, new Intent().putExtra("Contact_User", contact));
        finish();
    }
}
