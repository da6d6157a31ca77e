/*
 * Adds a floating green button to the activity named by PROFILE_ACTIVITY that shows the intent's
 * Contact_User extra in a dialog and offers to copy it. onPostResume filters by class name and
 * attachOrUpdate places the button on the content FrameLayout. The button is found again by its
 * tag, so repeated resumes never add a second one. Its click listener is rebound on every resume
 * with the value read from the current intent. Values outside the wxid_ pattern are still shown
 * but carry a caution, and failures are logged instead of thrown.
 */
package io.github.lorlalin.zilinvchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

public final class WxidProfileUi {
    private static final String TAG = "ZilinVchat";
    private static final String PROFILE_ACTIVITY = "com.tencent.mm.plugin.profile.ui.ContactInfoUI";
    private static final String PILL_TAG = "zilin_wxid_profile_pill_v1";

    private WxidProfileUi() { }

    public static void onPostResume(Activity activity) {
        // Exact class-name match, so subclasses and every other screen are skipped.
        if (!PROFILE_ACTIVITY.equals(activity.getClass().getName())) return;
        try {
            attachOrUpdate(activity);
        } catch (Throwable t) {
            Log.w(TAG, "WXID_PROFILE_ATTACH_FAILED", t);
        }
    }

    private static void attachOrUpdate(Activity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        // The button uses FrameLayout.LayoutParams, so any other content root is left untouched.
        if (!(contentView instanceof FrameLayout)) {
            Log.i(TAG, "WXID_PROFILE_UNSUPPORTED_CONTENT");
            return;
        }
        FrameLayout content = (FrameLayout) contentView;
        String contactUser = readContactUser(activity.getIntent());
        boolean validWxid = isWxidFormat(contactUser);
        Log.i(TAG, "WXID_PROFILE_READY contactUserPresent=" + (contactUser != null)
                + " wxidFormat=" + validWxid);

        // Finding the button by tag makes later resumes reuse it instead of stacking copies.
        View existing = content.findViewWithTag(PILL_TAG);
        Button pill;
        if (existing instanceof Button) {
            pill = (Button) existing;
        } else {
            pill = new Button(activity);
            pill.setTag(PILL_TAG);
            pill.setText("查看 WXID");
            pill.setTextSize(12f);
            pill.setAllCaps(false);
            pill.setTextColor(Color.WHITE);
            pill.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
            pill.setMinHeight(dp(activity, 38));
            pill.setMinimumHeight(dp(activity, 38));
            pill.setElevation(dp(activity, 5));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.rgb(7, 164, 86));
            bg.setCornerRadius(dp(activity, 24));
            pill.setBackground(bg);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    dp(activity, 38),
                    Gravity.END | Gravity.TOP);
            // Pinned to the top-end corner, 68dp below the top edge and 12dp in from the right.
            params.topMargin = dp(activity, 68);
            params.rightMargin = dp(activity, 12);
            content.addView(pill, params);
            Log.i(TAG, "WXID_BUTTON_ADDED");
        }
        // Rebound every call so the dialog reflects the intent read on this resume, not the values
        // captured when the button was first added.
        pill.setOnClickListener(v -> showDialog(activity, contactUser, validWxid));
    }

    private static String readContactUser(Intent intent) {
        try {
            String value = intent == null ? null : intent.getStringExtra("Contact_User");
            if (value == null) return null;
            value = value.trim();
            // After trimming, an empty value or one longer than 256 characters counts as absent,
            // which leads to the no-identifier dialog.
            return value.isEmpty() || value.length() > 256 ? null : value;
        } catch (Throwable t) {
            Log.w(TAG, "WXID_CONTACT_USER_READ_FAILED " + t.getClass().getSimpleName());
            return null;
        }
    }

    private static boolean isWxidFormat(String value) {
        // The bare prefix "wxid_" (length 5) is rejected, and every later character must be an
        // ASCII letter, digit or underscore: "wxid_ab12" passes, "wxid_a-b" fails.
        if (value == null || !value.startsWith("wxid_") || value.length() <= 5) return false;
        for (int i = 5; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean allowed = (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '_';
            if (!allowed) return false;
        }
        return true;
    }

    private static void showDialog(Activity activity, String contactUser, boolean validWxid) {
        // The dialog is skipped once the activity is finishing or destroyed, since it would have
        // no live window to attach to.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // With no identifier, only an explanatory dialog without a copy action is shown.
        if (contactUser == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("未取得 WXID")
                    .setMessage("当前好友资料页没有提供 Contact_User 参数。\n" +
                            "可尝试从好友聊天页点击头像进入资料页。\n" +
                            "我们不会把微信号或昵称猜测成 WXID。")
                    .setPositiveButton("知道了", null)
                    .show();
            Log.i(TAG, "WXID_DIALOG_NO_CONTACT_USER");
            return;
        }
        // Non-matching values remain copyable; only the title and the appended warning differ.
        String title = validWxid ? "好友 WXID" : "微信内部联系人标识";
        String message = validWxid ? contactUser : contactUser
                + "\n\n注意：此值来自 Contact_User，但不是 wxid_ 格式。不能保证它就是好友的标准 WXID。";
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制", (d, w) -> copy(activity, contactUser))
                .show();
        Log.i(TAG, "WXID_DIALOG_SHOWN wxidFormat=" + validWxid);
    }

    private static void copy(Activity activity, String value) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Throwing here routes a missing clipboard service into the same catch that shows the
            // failure toast.
            if (cm == null) throw new IllegalStateException("Clipboard unavailable");
            cm.setPrimaryClip(ClipData.newPlainText("Contact_User", value));
            Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "WXID_COPIED");
        } catch (Throwable t) {
            Log.w(TAG, "WXID_COPY_FAILED", t);
            Toast.makeText(activity, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static int dp(Activity activity, float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 38dp at density 2.75 gives
        // 104.5 + 0.5 = 105.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
