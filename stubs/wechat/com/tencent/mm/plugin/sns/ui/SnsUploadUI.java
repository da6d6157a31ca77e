/*
 * Stand-in for the host app com.tencent.mm (not rebuilt): the Moments post screen, which opens
 * the gallery with its own selection limit.
 */
package com.tencent.mm.plugin.sns.ui;

import com.tencent.mm.ui.HostActivity;

public class SnsUploadUI extends HostActivity {
}
