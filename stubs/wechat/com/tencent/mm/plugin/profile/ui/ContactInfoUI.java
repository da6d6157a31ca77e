/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the contact profile screen, opened
 * with the contact's id in the extra Contact_User.
 */
package com.tencent.mm.plugin.profile.ui;

import com.tencent.mm.ui.HostActivity;

public class ContactInfoUI extends HostActivity {
}
