/*
 * Builds and runs the module's settings screen, written entirely in code with no layout resources.
 * Every switch and slider reads its starting value from one private SharedPreferences file through
 * the matching *Settings helper. On change it writes the new value under a literal key and then
 * calls ModuleApp.sync(). Sliders save every user step but sync only once a drag ends, or at once
 * for input that is not a drag. The activity registers itself with the application between onStart
 * and onStop and shows connection text pushed through updateConnectionStatus.
 */
package io.github.lorlalin.zilinvchat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Single screen whose whole view tree is created in onCreate. Each control captures its own locals
 * in listeners, so apart from prefs and the connection label no state lives in fields.
 */
public final class MainActivity extends Activity {
  /**
   * Shared palette: INK for titles and main labels, SUBTLE for descriptions and hints, ACCENT for
   * switch thumbs and the bold numbers beside sliders.
   */
  private static final int INK = Color.rgb(26, 35, 40);
  private static final int SUBTLE = Color.rgb(107, 117, 122);
  private static final int ACCENT = Color.rgb(7, 164, 86);
  /**
   * Assigned in onCreate before any view is built. Every control reads its initial state here and
   * writes its changes back here.
   */
  private SharedPreferences prefs;
  /**
   * Sized from HideSettings.KEYS, so slot i holds the toggle for KEYS[i]; the loop in onCreate
   * fills it.
   */
  private final Switch[] switches = new Switch[HideSettings.KEYS.length];
  /**
   * Status line near the bottom. It stays null until onCreate reaches it, which is why
   * updateConnectionStatus checks for null.
   */
  private TextView connection;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The system bars use the same near-white as the scroll background. The light-bar flags below
    // switch the bar icons to dark so they stay visible on it.
    getWindow().setStatusBarColor(Color.rgb(248, 250, 249));
    getWindow().setNavigationBarColor(Color.rgb(248, 250, 249));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // MODE_PRIVATE keeps the file readable only by this app's own user ID. Everything the sync
    // call forwards starts from what is written here.
    prefs = getSharedPreferences("zilin_local_settings", MODE_PRIVATE);

    ScrollView scroll = new ScrollView(this);
    // fillViewport stretches the root to at least the screen height when the content is shorter
    // than the window.
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(Color.rgb(248, 250, 249));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // dp() converts each padding to pixels for the current display density, so spacing looks the
    // same on every screen.
    root.setPadding(dp(22), dp(29), dp(22), dp(32));
    scroll.addView(root);

    root.addView(makeText("ZilinVchat", 27, INK, Typeface.BOLD));
    TextView version = makeText("微信增强 · v1.0.0", 13, SUBTLE, Typeface.NORMAL);
    version.setPadding(0, dp(4), 0, dp(25));
    root.addView(version);
    root.addView(makeText("我的页面 · 入口管理", 19, INK, Typeface.BOLD));
    TextView subtitle = makeText("仅管理「我的」页面；打开开关 = 隐藏入口。", 13, SUBTLE, Typeface.NORMAL);
    subtitle.setPadding(0, dp(7), 0, dp(12));
    root.addView(subtitle);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(makeBg(Color.WHITE, dp(15)));
    root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // HideSettings.TITLES, DESCRIPTIONS and KEYS are read as parallel arrays indexed by i, and
    // enabled(prefs, i) must describe the same entry. The bound comes from KEYS, so the other two
    // arrays need at least as many elements.
    for (int i = 0; i < HideSettings.KEYS.length; i++) {
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(15), dp(16), dp(13), dp(16));
      LinearLayout text = new LinearLayout(this);
      text.setOrientation(LinearLayout.VERTICAL);
      text.addView(makeText(HideSettings.TITLES[i], 17, INK, Typeface.NORMAL));
      TextView description = makeText(HideSettings.DESCRIPTIONS[i], 12, SUBTLE, Typeface.NORMAL);
      description.setPadding(0, dp(3), 0, 0);
      text.addView(description);
      // Width 0 with weight 1 gives the text column all the leftover width, which pushes the
      // switch to the right edge of the row.
      row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
      Switch toggle = new Switch(this);
      toggle.setContentDescription("隐藏" + HideSettings.TITLES[i]);
      // The checked state is set before the listener is attached, so building the screen neither
      // writes back to prefs nor triggers a sync.
      toggle.setChecked(HideSettings.enabled(prefs, i));
      toggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
      row.addView(toggle);
      switches[i] = toggle;
      // Lambdas can only capture effectively final locals, so the loop counter is copied into
      // index for the listener.
      final int index = i;
      // apply() updates the in-memory preferences at once and writes to disk in the background.
      // Because of that, the sync() call that follows already sees the new value.
      toggle.setOnCheckedChangeListener((button, checked) -> {
        prefs.edit().putBoolean(HideSettings.KEYS[index], checked).apply();
        ((ModuleApp) getApplication()).sync();
      });
      // Tapping anywhere on the row flips the switch. setChecked fires the listener above, so a
      // row tap saves and syncs exactly like a tap on the switch itself.
      row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));
      card.addView(row);
      // Draws a 1dp line, inset 15dp on both sides, only after the rows with index 0, 1 and 2.
      if (i < 3) {
        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(237, 240, 239));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        params.leftMargin = dp(15);
        params.rightMargin = dp(15);
        card.addView(divider, params);
      }
    }

    // Each feature section below repeats one pattern: a bold heading, a white rounded row with a
    // weighted text column, and a switch. The switch's initial state comes from a *Settings
    // helper, but it writes under a literal key. Helper and literal must name the same preference,
    // or the switch will not reflect what was saved.
    TextView friendsTitle = makeText("好友资料 · WXID", 19, INK, Typeface.BOLD);
    friendsTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(friendsTitle);
    LinearLayout friendsRow = new LinearLayout(this);
    friendsRow.setOrientation(LinearLayout.HORIZONTAL);
    friendsRow.setGravity(Gravity.CENTER_VERTICAL);
    friendsRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    friendsRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout friendsText = new LinearLayout(this);
    friendsText.setOrientation(LinearLayout.VERTICAL);
    friendsText.addView(makeText("查看 / 复制好友 WXID", 17, INK, Typeface.NORMAL));
    TextView friendsDescription = makeText("好友资料页显示「查看 WXID」按钮", 12, SUBTLE, Typeface.NORMAL);
    friendsDescription.setPadding(0, dp(3), 0, 0);
    friendsText.addView(friendsDescription);
    friendsRow.addView(friendsText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch friendsToggle = new Switch(this);
    friendsToggle.setContentDescription("查看好友WXID");
    // Reads through WxidSettings.enabled but writes "show_friend_wxid" directly in the listener
    // below.
    friendsToggle.setChecked(WxidSettings.enabled(prefs));
    friendsToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    friendsToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("show_friend_wxid", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    friendsRow.addView(friendsToggle);
    friendsRow.setOnClickListener(v -> friendsToggle.setChecked(!friendsToggle.isChecked()));
    root.addView(friendsRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView imageTitle = makeText("图片发送 · 原图", 19, INK, Typeface.BOLD);
    imageTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(imageTitle);
    LinearLayout imageRow = new LinearLayout(this);
    imageRow.setOrientation(LinearLayout.HORIZONTAL);
    imageRow.setGravity(Gravity.CENTER_VERTICAL);
    imageRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    imageRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout imageText = new LinearLayout(this);
    imageText.setOrientation(LinearLayout.VERTICAL);
    imageText.addView(makeText("默认发送原图", 17, INK, Typeface.NORMAL));
    TextView imageDescription = makeText("微信相册选图时默认勾选原图；可手动取消", 12, SUBTLE, Typeface.NORMAL);
    imageDescription.setPadding(0, dp(3), 0, 0);
    imageText.addView(imageDescription);
    imageRow.addView(imageText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch imageToggle = new Switch(this);
    imageToggle.setContentDescription("默认发送原图");
    // Writes go to "default_original_image"; the start state comes from OriginalImageSettings.
    imageToggle.setChecked(OriginalImageSettings.enabled(prefs));
    imageToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    imageToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("default_original_image", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    imageRow.addView(imageToggle);
    imageRow.setOnClickListener(v -> imageToggle.setChecked(!imageToggle.isChecked()));
    root.addView(imageRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView imageLimitTitle = makeText("图片发送 · 数量限制", 19, INK, Typeface.BOLD);
    imageLimitTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(imageLimitTitle);
    LinearLayout imageLimitRow = new LinearLayout(this);
    imageLimitRow.setOrientation(LinearLayout.HORIZONTAL);
    imageLimitRow.setGravity(Gravity.CENTER_VERTICAL);
    imageLimitRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    imageLimitRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout imageLimitText = new LinearLayout(this);
    imageLimitText.setOrientation(LinearLayout.VERTICAL);
    imageLimitText.addView(makeText("突破一次最多 9 张图片限制", 17, INK, Typeface.NORMAL));
    TextView imageLimitDescription = makeText("当前已验证可突破 9 张；最大值以微信实际处理能力为准", 12, SUBTLE, Typeface.NORMAL);
    imageLimitDescription.setPadding(0, dp(3), 0, 0);
    imageLimitText.addView(imageLimitDescription);
    imageLimitRow.addView(imageLimitText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch imageLimitToggle = new Switch(this);
    imageLimitToggle.setContentDescription("解除相册选图九张上限");
    // Writes go to "allow_more_than_nine_images"; the start state comes from GalleryLimitSettings.
    imageLimitToggle.setChecked(GalleryLimitSettings.enabled(prefs));
    imageLimitToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    imageLimitToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("allow_more_than_nine_images", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    imageLimitRow.addView(imageLimitToggle);
    imageLimitRow.setOnClickListener(v -> imageLimitToggle.setChecked(!imageLimitToggle.isChecked()));
    root.addView(imageLimitRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView navigationTitle = makeText("首页界面 · 悬浮导航", 19, INK, Typeface.BOLD);
    navigationTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(navigationTitle);
    LinearLayout navigationRow = new LinearLayout(this);
    navigationRow.setOrientation(LinearLayout.HORIZONTAL);
    navigationRow.setGravity(Gravity.CENTER_VERTICAL);
    navigationRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    navigationRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout navigationText = new LinearLayout(this);
    navigationText.setOrientation(LinearLayout.VERTICAL);
    navigationText.addView(makeText("悬浮式底部导航栏", 17, INK, Typeface.NORMAL));
    TextView navigationDescription = makeText("可调大小 10–200%、透明度 0–100%；保留四栏原生点击", 12, SUBTLE, Typeface.NORMAL);
    navigationDescription.setPadding(0, dp(3), 0, 0);
    navigationText.addView(navigationDescription);
    navigationRow.addView(navigationText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch navigationToggle = new Switch(this);
    navigationToggle.setContentDescription("启用悬浮底部导航栏");
    // Writes go to "floating_bottom_nav". The transparency and size sliders in the next card are
    // built whatever this switch is set to.
    navigationToggle.setChecked(FloatingNavSettings.enabled(prefs));
    navigationToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    navigationToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("floating_bottom_nav", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    navigationRow.addView(navigationToggle);
    navigationRow.setOnClickListener(v -> navigationToggle.setChecked(!navigationToggle.isChecked()));
    root.addView(navigationRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // This card holds both floating-navigation sliders: transparency first, then size below a
    // divider, then a hint.
    LinearLayout navigationCard = new LinearLayout(this);
    navigationCard.setOrientation(LinearLayout.VERTICAL);
    navigationCard.setPadding(dp(15), dp(15), dp(15), dp(14));
    navigationCard.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout.LayoutParams navigationCardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    navigationCardParams.topMargin = dp(6);
    root.addView(navigationCard, navigationCardParams);
    LinearLayout alphaTop = new LinearLayout(this);
    alphaTop.setGravity(Gravity.CENTER_VERTICAL);
    alphaTop.addView(makeText("透明度", 16, INK, Typeface.NORMAL), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    // The label shows the stored percentage at build time. After that, onProgressChanged rewrites
    // it on every change, including programmatic ones.
    TextView alphaValue = makeText(FloatingNavSettings.alphaPercent(prefs) + "%", 15, ACCENT, Typeface.BOLD);
    alphaTop.addView(alphaValue);
    navigationCard.addView(alphaTop);
    SeekBar alphaBar = new SeekBar(this);
    alphaBar.setContentDescription("悬浮导航透明度，0到100百分比");
    // With max 100 and minimum 0, progress maps one to one onto the stored transparency
    // percentage.
    alphaBar.setMax(FloatingNavSettings.MAX_ALPHA_PERCENT);
    alphaBar.setProgress(FloatingNavSettings.alphaPercent(prefs));
    navigationCard.addView(alphaBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
    alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress is already limited to 0..100 by setMax, so clampAlpha only protects against a
        // helper range that differs from the bar.
        int value = FloatingNavSettings.clampAlpha(progress);
        alphaValue.setText(value + "%");
        // Only user changes are stored. A programmatic setProgress only refreshes the label and
        // leaves prefs untouched.
        if (fromUser) {
          prefs.edit().putInt("floating_nav_alpha_percent", value).apply();
          // isPressed is true while a finger drags the thumb. During a drag every step is saved,
          // but sync waits for onStopTrackingTouch. Keyboard or accessibility adjustments have no
          // stop-tracking event, so they sync at once.
          if (!bar.isPressed()) {
            ((ModuleApp) getApplication()).sync();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      // Runs once when a drag ends, so a long drag causes one sync rather than one per step.
      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        ((ModuleApp) getApplication()).sync();
      }
    });

    View navigationDivider = new View(this);
    navigationDivider.setBackgroundColor(Color.rgb(237, 240, 239));
    LinearLayout.LayoutParams navigationDividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
    navigationDividerParams.topMargin = dp(6);
    navigationDividerParams.bottomMargin = dp(12);
    navigationCard.addView(navigationDivider, navigationDividerParams);

    LinearLayout scaleTop = new LinearLayout(this);
    scaleTop.setGravity(Gravity.CENTER_VERTICAL);
    scaleTop.addView(makeText("大小", 16, INK, Typeface.NORMAL), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    TextView scaleValue = makeText(FloatingNavSettings.scalePercent(prefs) + "%", 15, ACCENT, Typeface.BOLD);
    scaleTop.addView(scaleValue);
    navigationCard.addView(scaleTop);
    SeekBar scaleBar = new SeekBar(this);
    scaleBar.setContentDescription("悬浮导航大小，10到200百分比");
    // Progress is offset by the 10% minimum scale
    scaleBar.setMax(190);
    // A stored scale of 100% becomes progress 90. The listener adds the 10 back, so progress 0
    // means 10% and progress 190 means 200%.
    scaleBar.setProgress(FloatingNavSettings.scalePercent(prefs) - FloatingNavSettings.MIN_SCALE_PERCENT);
    navigationCard.addView(scaleBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
    scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The 10 is added back before clamping, so the stored value stays in the 10..200 range
        // described to the user.
        int value = FloatingNavSettings.clampScale(progress + FloatingNavSettings.MIN_SCALE_PERCENT);
        scaleValue.setText(value + "%");
        if (fromUser) {
          prefs.edit().putInt("floating_nav_scale_percent", value).apply();
          if (!bar.isPressed()) {
            ((ModuleApp) getApplication()).sync();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        ((ModuleApp) getApplication()).sync();
      }
    });

    // Ends the floating-navigation card; appended after both sliders so it sits at the bottom.
    TextView navigationHint = makeText("调整后重启微信生效；透明度 0% 完全不可见，过大的导航栏可能超出屏幕边缘。", 12, SUBTLE, Typeface.NORMAL);
    navigationHint.setPadding(0, dp(7), 0, 0);
    navigationCard.addView(navigationHint);

    TextView readAllTitle = makeText("会话管理 · 一键全部已读", 19, INK, Typeface.BOLD);
    readAllTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(readAllTitle);
    LinearLayout readAllRow = new LinearLayout(this);
    readAllRow.setOrientation(LinearLayout.HORIZONTAL);
    readAllRow.setGravity(Gravity.CENTER_VERTICAL);
    readAllRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    readAllRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout readAllText = new LinearLayout(this);
    readAllText.setOrientation(LinearLayout.VERTICAL);
    readAllText.addView(makeText("启用一键全部已读", 17, INK, Typeface.NORMAL));
    TextView readAllDescription = makeText("首页悬浮按钮单击即执行；可在下方调整位置、大小和透明度", 12, SUBTLE, Typeface.NORMAL);
    readAllDescription.setPadding(0, dp(3), 0, 0);
    readAllText.addView(readAllDescription);
    readAllRow.addView(readAllText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch readAllToggle = new Switch(this);
    readAllToggle.setContentDescription("启用全部已读按钮");
    readAllToggle.setChecked(ReadAllSettings.enabled(prefs));
    readAllToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    readAllToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("mark_all_read_enabled", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    readAllRow.addView(readAllToggle);
    readAllRow.setOnClickListener(v -> readAllToggle.setChecked(!readAllToggle.isChecked()));
    root.addView(readAllRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Second card for the read-all button. It holds four sliders built by addReadAllSlider,
    // separated by dividers, followed by a hint and a reset button.
    LinearLayout readAllAdvanced = new LinearLayout(this);
    readAllAdvanced.setOrientation(LinearLayout.VERTICAL);
    readAllAdvanced.setPadding(dp(15), dp(15), dp(15), dp(14));
    readAllAdvanced.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout.LayoutParams readAllAdvancedParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    readAllAdvancedParams.topMargin = dp(6);
    root.addView(readAllAdvanced, readAllAdvancedParams);
    // Each slider is kept in a local so the reset button below can move it back to its default.
    SeekBar readAllAlpha = addReadAllSlider(readAllAdvanced, "透明度", "全部已读按钮透明度", "mark_all_read_alpha_percent", ReadAllSettings.MIN_ALPHA_PERCENT, ReadAllSettings.MAX_ALPHA_PERCENT, ReadAllSettings.alphaPercent(prefs), "%");
    addReadAllDivider(readAllAdvanced);
    // Minimum 10, so this slider's progress is the percentage minus 10, matching the floating-nav
    // size slider.
    SeekBar readAllScale = addReadAllSlider(readAllAdvanced, "大小", "全部已读按钮大小", "mark_all_read_scale_percent", ReadAllSettings.MIN_SCALE_PERCENT, ReadAllSettings.MAX_SCALE_PERCENT, ReadAllSettings.scalePercent(prefs), "%");
    addReadAllDivider(readAllAdvanced);
    // The position sliders run in dp, from 0 to 400 for the right offset and 0 to 800 for the
    // bottom offset; the suffix " dp" also appears in the labels.
    SeekBar readAllRight = addReadAllSlider(readAllAdvanced, "水平位置 · 距右侧", "全部已读按钮距右侧", "mark_all_read_right_margin_dp", ReadAllSettings.MIN_RIGHT_DP, ReadAllSettings.MAX_RIGHT_DP, ReadAllSettings.rightDp(prefs), " dp");
    addReadAllDivider(readAllAdvanced);
    SeekBar readAllBottom = addReadAllSlider(readAllAdvanced, "垂直位置 · 距底部", "全部已读按钮距底部", "mark_all_read_bottom_margin_dp", ReadAllSettings.MIN_BOTTOM_DP, ReadAllSettings.MAX_BOTTOM_DP, ReadAllSettings.bottomDp(prefs), " dp");
    TextView readAllHint = makeText("默认：大小 100%、透明度 50%、距右 12dp、距底 108dp。数值越大，离对应边缘越远；过大位置会在微信窗口内自动限位。透明度 0% 仍保留点击区域。调整后重启微信生效。", 12, SUBTLE, Typeface.NORMAL);
    readAllHint.setPadding(0, dp(8), 0, 0);
    readAllAdvanced.addView(readAllHint);
    Button readAllReset = new Button(this);
    readAllReset.setAllCaps(false);
    readAllReset.setText("恢复全部已读按钮默认外观与位置");
    // Defaults are written to prefs in one edit before the sliders move. The setProgress calls
    // that follow are programmatic (fromUser false), so the listeners only refresh labels and
    // would not save anything.
    readAllReset.setOnClickListener(v -> {
      prefs.edit()
        .putInt("mark_all_read_alpha_percent", ReadAllSettings.DEFAULT_ALPHA_PERCENT)
        .putInt("mark_all_read_scale_percent", ReadAllSettings.DEFAULT_SCALE_PERCENT)
        .putInt("mark_all_read_right_margin_dp", ReadAllSettings.DEFAULT_RIGHT_DP)
        .putInt("mark_all_read_bottom_margin_dp", ReadAllSettings.DEFAULT_BOTTOM_DP)
        .apply();
      readAllAlpha.setProgress(ReadAllSettings.DEFAULT_ALPHA_PERCENT);
      // The scale slider starts at 10, so 100% means progress 90. The other three sliders start at
      // 0, so their progress equals the default.
      readAllScale.setProgress(90);
      readAllRight.setProgress(ReadAllSettings.DEFAULT_RIGHT_DP);
      readAllBottom.setProgress(ReadAllSettings.DEFAULT_BOTTOM_DP);
      // The boolean returned by sync chooses the toast: one text when sync reports success, the
      // other when the values are only saved locally.
      boolean synced = ((ModuleApp) getApplication()).sync();
      Toast.makeText(this, synced ? "已恢复默认；重启微信生效" : "已保存默认值，等待框架同步", Toast.LENGTH_SHORT).show();
    });
    readAllAdvanced.addView(readAllReset, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView voiceTitle = makeText("语音转发 · 原生链路接入", 19, INK, Typeface.BOLD);
    voiceTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(voiceTitle);
    LinearLayout voiceRow = new LinearLayout(this);
    voiceRow.setOrientation(LinearLayout.HORIZONTAL);
    voiceRow.setGravity(Gravity.CENTER_VERTICAL);
    voiceRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    voiceRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout voiceText = new LinearLayout(this);
    voiceText.setOrientation(LinearLayout.VERTICAL);
    voiceText.addView(makeText("启用原生语音转发", 17, INK, Typeface.NORMAL));
    TextView voiceDescription = makeText("长按收到的语音 → 转发 → 微信原生好友选择 → 自动发送；保留默认约 2 秒显示", 12, SUBTLE, Typeface.NORMAL);
    voiceDescription.setPadding(0, dp(3), 0, 0);
    voiceText.addView(voiceDescription);
    voiceRow.addView(voiceText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch voiceToggle = new Switch(this);
    voiceToggle.setContentDescription("启用语音转发");
    voiceToggle.setChecked(VoiceForwardSettings.enabled(prefs));
    voiceToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    voiceToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("voice_forward_probe_enabled", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    voiceRow.addView(voiceToggle);
    voiceRow.setOnClickListener(v -> voiceToggle.setChecked(!voiceToggle.isChecked()));
    root.addView(voiceRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView voiceDurationTitle = makeText("语音消息 · 伪装显示时长", 19, INK, Typeface.BOLD);
    voiceDurationTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(voiceDurationTitle);
    // Unlike the other sections, this card is not a click-to-toggle row. Tapping the card focuses
    // the seconds field, and the switch sits inside a header row.
    LinearLayout durationCard = new LinearLayout(this);
    durationCard.setOrientation(LinearLayout.VERTICAL);
    durationCard.setPadding(dp(15), dp(16), dp(15), dp(14));
    durationCard.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout durationHeader = new LinearLayout(this);
    durationHeader.setGravity(Gravity.CENTER_VERTICAL);
    durationHeader.addView(makeText("启用伪装语音时长", 17, INK, Typeface.NORMAL), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch voiceDurationToggle = new Switch(this);
    voiceDurationToggle.setContentDescription("启用伪装语音时长");
    // The start state comes from VoiceDurationSpoofSettings.enabled; the listener that writes it
    // is attached further down, after the input exists.
    voiceDurationToggle.setChecked(VoiceDurationSpoofSettings.enabled(prefs));
    voiceDurationToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    durationHeader.addView(voiceDurationToggle);
    durationCard.addView(durationHeader);
    TextView durationDescription = makeText("开启后，新发送的所有语音消息都显示指定秒数；不改变实际声音或播放时长。关闭则恢复原生行为。", 12, SUBTLE, Typeface.NORMAL);
    durationDescription.setPadding(0, dp(5), 0, dp(10));
    durationCard.addView(durationDescription);

    LinearLayout durationInputRow = new LinearLayout(this);
    durationInputRow.setGravity(Gravity.CENTER_VERTICAL);
    EditText durationInput = new EditText(this);
    durationInput.setSingleLine(true);
    durationInput.setTextSize(18);
    // TYPE_CLASS_NUMBER allows only unsigned digits, and the length filter caps input at two
    // characters. Values such as 0 or 61..99 can still be typed and are left for parse to reject.
    durationInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
    durationInput.setText(String.valueOf(VoiceDurationSpoofSettings.seconds(prefs)));
    // Moves the cursor to the end of the prefilled number so typing continues after it.
    durationInput.setSelection(durationInput.length());
    durationInput.setContentDescription("伪装语音时长，1 到 60 秒");
    durationInputRow.addView(durationInput, new LinearLayout.LayoutParams(0, dp(52), 1f));
    TextView durationUnit = makeText("秒（1–60）", 13, SUBTLE, Typeface.NORMAL);
    durationUnit.setPadding(dp(7), 0, dp(8), 0);
    durationInputRow.addView(durationUnit);
    Button saveDuration = new Button(this);
    saveDuration.setText("保存");
    saveDuration.setAllCaps(false);
    durationInputRow.addView(saveDuration);
    durationCard.addView(durationInputRow);

    // parse returns -1 for input it rejects; the field then shows an error and nothing is saved.
    // Saving only updates the seconds and leaves the enabled flag as it is.
    saveDuration.setOnClickListener(v -> {
      int value = VoiceDurationSpoofSettings.parse(durationInput.getText().toString());
      if (value == -1) {
        durationInput.setError("请输入 1–60 之间的整数");
        Toast.makeText(this, "只允许 1–60 秒", Toast.LENGTH_SHORT).show();
        return;
      }
      prefs.edit().putInt("voice_duration_spoof_seconds", value).apply();
      boolean synced = ((ModuleApp) getApplication()).sync();
      Toast.makeText(this, synced ? "已保存 " + value + " 秒；重启微信后生效" : "已保存在本机，待框架同步", Toast.LENGTH_SHORT).show();
    });
    // Turning the switch on first checks the field. If the input is valid, the enabled flag and
    // the seconds are saved in one edit. Turning it off writes only the flag and keeps the stored
    // seconds.
    voiceDurationToggle.setOnCheckedChangeListener((button, checked) -> {
      int value = VoiceDurationSpoofSettings.parse(durationInput.getText().toString());
      if (checked && value < 0) {
        durationInput.setError("请输入 1–60 之间的整数");
        // setChecked(false) does not call this listener again while it is running, so the stored
        // flag stays off as it was, and the return keeps the outer call from writing.
        voiceDurationToggle.setChecked(false);
        return;
      }
      SharedPreferences.Editor editor = prefs.edit()
        .putBoolean("voice_duration_spoof_enabled", checked);
      if (checked) {
        editor.putInt("voice_duration_spoof_seconds", value);
      }
      editor.apply();
      ((ModuleApp) getApplication()).sync();
    });
    // The whole card acts as a larger tap target for the seconds field.
    durationCard.setOnClickListener(v -> durationInput.requestFocus());
    root.addView(durationCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView privacyTitle = makeText("聊天隐私 · 正在输入状态", 19, INK, Typeface.BOLD);
    privacyTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(privacyTitle);
    LinearLayout typingRow = new LinearLayout(this);
    typingRow.setGravity(Gravity.CENTER_VERTICAL);
    typingRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    typingRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout typingText = new LinearLayout(this);
    typingText.setOrientation(LinearLayout.VERTICAL);
    typingText.addView(makeText("屏蔽我的正在输入状态", 17, INK, Typeface.NORMAL));
    TextView typingDescription = makeText("禁止向对方发送「正在输入…」信号；不影响输入、发消息和查看对方的输入状态。关闭后重启微信恢复。", 12, SUBTLE, Typeface.NORMAL);
    typingDescription.setPadding(0, dp(3), 0, 0);
    typingText.addView(typingDescription);
    typingRow.addView(typingText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch typingToggle = new Switch(this);
    typingToggle.setContentDescription("屏蔽我的正在输入状态");
    // Start state from TypingStatusSettings; writes go to "typing_status_hidden".
    typingToggle.setChecked(TypingStatusSettings.enabled(prefs));
    typingToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    typingToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("typing_status_hidden", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    typingRow.addView(typingToggle);
    typingRow.setOnClickListener(v -> typingToggle.setChecked(!typingToggle.isChecked()));
    root.addView(typingRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView revokeTitle = makeText("聊天隐私 · 防止撤回", 19, INK, Typeface.BOLD);
    revokeTitle.setPadding(0, dp(27), 0, dp(10));
    root.addView(revokeTitle);
    LinearLayout revokeRow = new LinearLayout(this);
    revokeRow.setGravity(Gravity.CENTER_VERTICAL);
    revokeRow.setPadding(dp(15), dp(16), dp(13), dp(16));
    revokeRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout revokeText = new LinearLayout(this);
    revokeText.setOrientation(LinearLayout.VERTICAL);
    revokeText.addView(makeText("启用防止消息撤回", 17, INK, Typeface.NORMAL));
    TextView revokeDescription = makeText("拦截微信原生撤回处理，保留本地原消息；不保证已撤回的历史消息能恢复。可选插入微信原生灰色撤回提示；启用后重启微信。", 12, SUBTLE, Typeface.NORMAL);
    revokeDescription.setPadding(0, dp(3), 0, 0);
    revokeText.addView(revokeDescription);
    revokeRow.addView(revokeText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch revokeToggle = new Switch(this);
    revokeToggle.setContentDescription("启用防止消息撤回");
    revokeToggle.setChecked(AntiRevokeSettings.enabled(prefs));
    revokeToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    // A CompoundButton holds only one change listener, so this one is replaced at the later
    // setOnCheckedChangeListener call. That later listener saves the same key and also updates the
    // notice row.
    revokeToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("anti_revoke_enabled", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    revokeRow.addView(revokeToggle);
    revokeRow.setOnClickListener(v -> revokeToggle.setChecked(!revokeToggle.isChecked()));
    root.addView(revokeRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout revokeNoticeRow = new LinearLayout(this);
    revokeNoticeRow.setGravity(Gravity.CENTER_VERTICAL);
    revokeNoticeRow.setPadding(dp(15), dp(15), dp(13), dp(15));
    revokeNoticeRow.setBackground(makeBg(Color.WHITE, dp(15)));
    LinearLayout revokeNoticeText = new LinearLayout(this);
    revokeNoticeText.setOrientation(LinearLayout.VERTICAL);
    revokeNoticeText.addView(makeText("同时显示撤回提示（原生灰条）", 17, INK, Typeface.NORMAL));
    TextView revokeNoticeDescription = makeText("撤回时保留原消息，另外通过微信原生消息存储生成『对方尝试撤回了一条消息（已阻止）』提示。需要开启防撤回；无法安全定位原消息时只保留原消息。", 12, SUBTLE, Typeface.NORMAL);
    revokeNoticeDescription.setPadding(0, dp(3), 0, 0);
    revokeNoticeText.addView(revokeNoticeDescription);
    revokeNoticeRow.addView(revokeNoticeText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch revokeNoticeToggle = new Switch(this);
    revokeNoticeToggle.setContentDescription("显示对方撤回提示");
    revokeNoticeToggle.setChecked(AntiRevokeNoticeSettings.enabled(prefs));
    revokeNoticeToggle.setThumbTintList(ColorStateList.valueOf(ACCENT));
    // The notice switch can be used only while anti-revoke is on. Its own checked value stays as
    // stored even while it is disabled.
    revokeNoticeToggle.setEnabled(revokeToggle.isChecked());
    // Replaces the listener set earlier and adds the setEnabled step, keeping the notice switch in
    // step with the anti-revoke switch.
    revokeToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("anti_revoke_enabled", checked).apply();
      revokeNoticeToggle.setEnabled(checked);
      ((ModuleApp) getApplication()).sync();
    });
    revokeNoticeToggle.setOnCheckedChangeListener((button, checked) -> {
      prefs.edit().putBoolean("anti_revoke_notice_enabled", checked).apply();
      ((ModuleApp) getApplication()).sync();
    });
    revokeNoticeRow.addView(revokeNoticeToggle);
    // Calling setChecked from code works even on a disabled switch, so the row checks isEnabled
    // itself. Otherwise a row tap could change the notice setting while anti-revoke is off.
    revokeNoticeRow.setOnClickListener(v -> {
      if (revokeNoticeToggle.isEnabled()) {
        revokeNoticeToggle.setChecked(!revokeNoticeToggle.isChecked());
      }
    });
    LinearLayout.LayoutParams revokeNoticeParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    revokeNoticeParams.topMargin = dp(6);
    root.addView(revokeNoticeRow, revokeNoticeParams);

    // Placeholder text that stays until something calls updateConnectionStatus.
    connection = makeText("正在连接框架服务…", 13, SUBTLE, Typeface.NORMAL);
    connection.setPadding(0, dp(22), 0, dp(11));
    root.addView(connection);

    Button sync = new Button(this);
    sync.setText("重新同步设置");
    sync.setAllCaps(false);
    // Manual re-sync; the boolean result is ignored here, unlike the reset and save buttons.
    sync.setOnClickListener(v -> ((ModuleApp) getApplication()).sync());
    root.addView(sync, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

    TextView foot = makeText("操作说明\n1. 「伪装语音时长」可独立于「语音转发」启用；设置 1–60 秒并保存。\n2. 保存设置后彻底重启微信，新发的语音显示指定时长，实际音频不变。\n3. 原生转发仍可通过长按收到的语音 → 转发 → 选择好友完成。\n\n4. 「屏蔽我的正在输入状态」是独立开关：启用后重启微信，阻止向好友发送输入状态提示。\n\n5. 「防止消息撤回」默认关闭：启用后重启微信，在新收到的消息被撤回时保留原消息。可另行开启「撤回提示」，尝试插入原生灰色系统消息。\n\n此前已验证的功能保持不变。", 13, SUBTLE, Typeface.NORMAL);
    foot.setLineSpacing(dp(5), 1f);
    foot.setPadding(0, dp(20), 0, 0);
    root.addView(foot);
    // The ScrollView becomes the content only after the whole tree is built, so every listener is
    // already attached when the views first appear.
    setContentView(scroll);
  }

  /**
   * Hands this instance to the application while the activity is started. onStop hands it back
   * through clearCurrentActivity.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ((ModuleApp) getApplication()).setCurrentActivity(this);
  }

  /**
   * The application is told to clear this activity before super.onStop() runs, the reverse of the
   * order in onStart.
   */
  @Override
  protected void onStop() {
    ((ModuleApp) getApplication()).clearCurrentActivity(this);
    super.onStop();
  }

  /**
   * Package-private entry for writing the connection label. The null check covers calls that
   * arrive before onCreate has assigned the field.
   */
  void updateConnectionStatus(String text) {
    if (connection != null) {
      connection.setText(text);
    }
  }

  /**
   * Maps the range [min, max] onto progress 0..max-min. For example, the right-margin slider
   * (0..400, initial 12) starts at progress 12, and the scale slider (10..200, initial 100) at
   * progress 90. The header label, the accessibility description and the saved value all use the
   * same min-shifted number.
   */
  private SeekBar addReadAllSlider(LinearLayout target, String title, String description, final String key, final int min, final int max, int initial, final String suffix) {
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(makeText(title, 16, INK, Typeface.NORMAL), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    // Declared final because the anonymous listener below rewrites this label on every progress
    // change.
    final TextView value = makeText(initial + suffix, 15, ACCENT, Typeface.BOLD);
    header.addView(value);
    target.addView(header);
    SeekBar bar = new SeekBar(this);
    bar.setContentDescription(description + "，范围 " + min + " 到 " + max + suffix);
    bar.setMax(max - min);
    bar.setProgress(initial - min);
    target.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Adds min back to get the real value. ReadAllSettings.clamp then keeps it within the
        // bounds passed in, even if the bar were set outside them.
        int selected = ReadAllSettings.clamp(progress + min, min, max);
        value.setText(selected + suffix);
        // Same save-and-defer rule as the floating-nav sliders: every user step is saved, and sync
        // runs at once only when no drag is in progress.
        if (fromUser) {
          prefs.edit().putInt(key, selected).apply();
          if (!seekBar.isPressed()) {
            ((ModuleApp) getApplication()).sync();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // One sync per finished drag for whichever read-all value this bar controls.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        ((ModuleApp) getApplication()).sync();
      }
    });
    // Returned so callers can move the bar from code; such moves only update the label.
    return bar;
  }

  /**
   * 1dp full-width line with 6dp above and 12dp below, the same spacing as the divider between the
   * floating-nav sliders.
   */
  private void addReadAllDivider(LinearLayout target) {
    View divider = new View(this);
    divider.setBackgroundColor(Color.rgb(237, 240, 239));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
    params.topMargin = dp(6);
    params.bottomMargin = dp(12);
    target.addView(divider, params);
  }

  /**
   * setTextSize(float) treats its argument as scaled pixels, so text follows the user's font-size
   * setting. style is a Typeface constant such as BOLD or NORMAL.
   */
  private TextView makeText(String value, int sp, int color, int style) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextSize(sp);
    text.setTextColor(color);
    text.setTypeface(Typeface.DEFAULT, style);
    return text;
  }

  /**
   * Solid-color rounded rectangle; radius is in pixels, so callers pass dp(15) rather than 15.
   */
  private GradientDrawable makeBg(int color, int radius) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(radius);
    return background;
  }

  /**
   * Adding 0.5 before the int cast rounds to the nearest pixel. For example, at density 2.75,
   * dp(22) gives 60.5 + 0.5 = 61.0, which becomes 61 px.
   */
  private int dp(float value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
}
