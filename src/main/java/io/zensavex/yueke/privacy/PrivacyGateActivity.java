/*
 * Decides on launch whether the user has already accepted the privacy terms for the current
 * version and, if so, hands straight off to the RUNTIME_ACTIVITY. Otherwise it shows a consent
 * dialog over a splash layer that is scaled from the design width and shifted by half the
 * content's top offset. "Agree" stores the version in SharedPreferences, tells PrivacyManager,
 * then launches the runtime. "Browse only" clears the stored version and swaps in an image-based
 * intro page whose button rebuilds the dialog. The deciding flag and the showingGuestPage flag
 * carry state between the dialog, the intro page and the back key.
 */
package io.zensavex.yueke.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.common.ui.PrivacyManager;
import io.zensavex.yueke.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 首次启动的隐私协议闸门：
 *  1. 未同意当前版本时显示协议弹窗（同意 / 仅浏览）；
 *  2. 点「仅浏览」→ 产品介绍页，页尾「立即使用」回到协议弹窗；
 *  3. 点「同意」→ 记录版本、回报 setAgreePrivacy 后启动 PandoraEntry 并结束本页。
 */
public class PrivacyGateActivity extends Activity {

    /**
     * Drawables shown top to bottom on the intro page, one full-width ImageView each, in array
     * order.
     */
    private static final int[] GUEST_PAGES = {
            R.drawable.yueke_intro_01,
            R.drawable.yueke_intro_02,
            R.drawable.yueke_intro_03,
            R.drawable.yueke_intro_04,
            R.drawable.yueke_intro_05,
            R.drawable.yueke_intro_06,
            R.drawable.yueke_intro_07,
            R.drawable.yueke_intro_08
    };

    /**
     * The first paragraph is built as PREFIX + PROTOCOL_USER + MIDDLE + PROTOCOL_PRIVACY + SUFFIX,
     * and only the two protocol titles become clickable.
     */
    private static final String PARA1_PREFIX = "本App为约课管理工具，主要提供排课、约课等服务。请您在使用前仔细阅读";
    private static final String PARA1_MIDDLE = "和";
    private static final String PARA1_SUFFIX = "，同意后即可开始使用。";
    private static final String PROTOCOL_USER = "《服务协议》";
    private static final String PROTOCOL_PRIVACY = "《隐私政策》";
    private static final String URL_USER_AGREEMENT = "https://www.app-vendor.example/userGreement/";
    private static final String URL_PRIVACY_POLICY = "https://www.app-vendor.example/privacyaGreement/";
    private static final String PARA2 = "我们可能申请设备信息、存储、麦克风、相册等权限，用于消息推送、安全风控与文件缓存；这些权限均不会默认开启，您有权拒绝，拒绝后仍可使用基本功能。";

    // 闪屏层按设计稿像素以「屏宽 / 设计稿宽」等比缩放
    private static final float SPLASH_DESIGN_WIDTH = 1080f;   // 设计稿横向宽度（px）
    private static final float SPLASH_MAIN_W_PX = 1113f;      // 主视觉插画宽（px）
    private static final float SPLASH_MAIN_H_PX = 1131f;      // 主视觉插画高（px）
    private static final float SPLASH_MAIN_UP_RATIO = 0.05f; // 主视觉插画上移比例（相对屏幕高）
    private static final float SPLASH_BRAND_W_PX = 548f;      // 品牌 LOGO 宽（px）
    private static final float SPLASH_BRAND_H_PX = 270f;      // 品牌 LOGO 高（px）
    private static final float SPLASH_BRAND_BOTTOM_RATIO = 0.128f; // 品牌 LOGO 距屏幕底缘的距离（相对屏幕宽）

    private static final int SPLASH_FADE_MS = 400;          // 闪屏层淡入时长
    private static final int DIALOG_DELAY_MS = 260;          // 弹窗入场延迟

    /**
     * Set as the class name on the copied launch intent in startRuntime.
     */
    private static final String RUNTIME_ACTIVITY = "io.dcloud.PandoraEntry";
    /**
     * The file name and the agreed_by_js, guest and gate_passed_at keys must match
     * PrivacyGateBridge, which reads and writes the same store.
     */
    private static final String PREFS_NAME = "yueke_privacy_gate";
    private static final String KEY_AGREED_VERSION = "agreed_version";
    private static final String KEY_GUEST = "guest";
    private static final String KEY_AGREED_BY_JS = "agreed_by_js";  // JS 侧记录的同意标记
    private static final String KEY_PASSED_AT = "gate_passed_at";    // 最近一次闸门放行的时间戳

    // 从 assets 读取 androidPrivacy.json 取版本号
    private static final String PRIVACY_JSON_ASSET = "apps/__UNI__APP_ID/www/androidPrivacy.json";

    /**
     * Parsed once per activity instance. After a failed read it holds an empty object, so the
     * asset is not read again.
     */
    private JSONObject privacyJsonCache;
    private boolean showingGuestPage = false;
    private boolean deciding = false;                    // 阻塞二次点击，动画结束后才执行后续动作
    /**
     * Set to MIN_VALUE each time the dialog is built, so the first layout callback after it always
     * differs and re-places the splash with the real content top.
     */
    private int appliedInsetTop = Integer.MIN_VALUE;     // 已校正的顶部 inset（px）
    private boolean contentListenerAdded = false;        // content 视图常驻，布局监听只挂一次

    /**
     * Without a stored agreement nothing is launched, and this activity stays as the visible gate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAgreedForCurrentVersion()) {
            startRuntime();
        } else {
            showPrivacyDialog();
        }
    }

    // ---------- 协议弹窗页 ----------

    private void showPrivacyDialog() {
        // 从介绍页回到这里时须复位标记，否则返回键会误走 finishAffinity
        showingGuestPage = false;
        // Cleared here because animateOut sets it and never resets it, so coming back from the
        // intro page must re-enable both buttons.
        deciding = false;
        setContentView(R.layout.yueke_activity_privacy_gate);

        // 按屏宽等比摆放闪屏层
        applySplashGeometry();

        SpannableStringBuilder para1 = new SpannableStringBuilder();
        para1.append(PARA1_PREFIX);
        // Span bounds are taken as lengths before and after each append, so every span covers
        // exactly one protocol title.
        int s1 = para1.length();
        para1.append(PROTOCOL_USER);
        addProtocolSpan(para1, s1, para1.length(), URL_USER_AGREEMENT);
        para1.append(PARA1_MIDDLE);
        int s2 = para1.length();
        para1.append(PROTOCOL_PRIVACY);
        addProtocolSpan(para1, s2, para1.length(), URL_PRIVACY_POLICY);
        para1.append(PARA1_SUFFIX);

        TextView p1 = findViewById(R.id.yueke_privacy_para1);
        p1.setText(para1);
        // LinkMovementMethod is what routes touches to the ClickableSpans, and the transparent
        // highlight hides the press background.
        p1.setMovementMethod(LinkMovementMethod.getInstance());
        p1.setHighlightColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.yueke_privacy_para2)).setText(PARA2);

        findViewById(R.id.yueke_privacy_btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the exit animation ends, so the stored version and the
                        // PrivacyManager call happen before the runtime is started.
                        markAgreed();
                        startRuntime();
                    }
                });
            }
        });
        findViewById(R.id.yueke_privacy_btn_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        // The stored version is removed before the intro page appears, so the next
                        // launch shows the dialog again unless agreed_by_js is set.
                        markGuest();
                        showGuestPage();
                    }
                });
            }
        });

        playSplashIntro();
    }

    /**
     * 主视觉插画与品牌 LOGO 同步淡入，延迟 DIALOG_DELAY_MS 后播放弹窗入场；
     * 缺少任一闪屏层时直接播放弹窗入场。
     */
    private void playSplashIntro() {
        // Every layer is zeroed first so nothing flashes at full opacity before its fade starts.
        final View scrim = findViewById(R.id.yueke_privacy_scrim);
        final View card = findViewById(R.id.yueke_privacy_card);
        final ImageView splashMain = findViewById(R.id.yueke_privacy_splash_main);
        final ImageView splashBrand = findViewById(R.id.yueke_privacy_splash_brand);
        if (scrim != null) scrim.setAlpha(0f);
        if (card != null) { card.setAlpha(0f); card.setScaleX(0.92f); card.setScaleY(0.92f); }
        if (splashMain != null) splashMain.setAlpha(0f);
        if (splashBrand != null) splashBrand.setAlpha(0f);
        // Both splash images are needed for the timed sequence. Without them the dialog enters at
        // once.
        if (splashMain == null || splashBrand == null) { playEntrance(); return; }  // 无闪屏层兜底
        DecelerateInterpolator flatIn = new DecelerateInterpolator();
        splashMain.animate().alpha(1f).setDuration(SPLASH_FADE_MS).setInterpolator(flatIn).start();
        splashBrand.animate().alpha(1f).setDuration(SPLASH_FADE_MS).setInterpolator(flatIn).start();
        // The 260 ms delay is shorter than the 400 ms fade, so the card starts entering while the
        // splash is still fading in.
        splashMain.postDelayed(new Runnable() {
            @Override
            public void run() { playEntrance(); }
        }, DIALOG_DELAY_MS);
    }

    /** 白卡 scale 0.92 → 1 + opacity 0 → 1、scrim opacity 0 → 1，300 ms */
    private void playEntrance() {
        View scrim = findViewById(R.id.yueke_privacy_scrim);
        View card = findViewById(R.id.yueke_privacy_card);
        // Alpha and scale are reset again because this can also be reached directly from the
        // fallback path of playSplashIntro.
        if (scrim == null || card == null) return;
        scrim.setAlpha(0f);
        card.setAlpha(0f);
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        scrim.animate().alpha(1f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).setStartDelay(40)
                .setInterpolator(new DecelerateInterpolator(1.1f)).start();
    }

    /** 弹窗 opacity 1 → 0 + 缩小并下移 16dp、scrim opacity 1 → 0，220 ms，结束后执行 action */
    private void animateOut(final Runnable action) {
        // The first tap on either button wins. Later taps return here until showPrivacyDialog
        // clears the flag.
        if (deciding) return;
        deciding = true;
        View scrim = findViewById(R.id.yueke_privacy_scrim);
        View card = findViewById(R.id.yueke_privacy_card);
        // With a view missing, the action runs synchronously, so the flow still advances with no
        // animation.
        if (scrim == null || card == null) { action.run(); return; }
        // Converts 16dp to pixels. For example, density 3.0 gives a 48 px downward slide.
        float dy = 16f * getResources().getDisplayMetrics().density;
        scrim.animate().alpha(0f).setDuration(220).setInterpolator(new AccelerateInterpolator()).start();
        card.animate().alpha(0f).scaleX(0.95f).scaleY(0.95f).translationY(dy)
                .setDuration(220).setInterpolator(new AccelerateInterpolator()).withEndAction(action).start();
    }

    /**
     * 先按「状态栏高 / 2」初排闪屏层，再监听 content 布局变化，
     * 顶部位置变化时按新的 top / 2 重新摆放（appliedInsetTop 去重）。
     */
    private void applySplashGeometry() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm == null || dm.density <= 0 || dm.widthPixels <= 0) return;
        // Before any layout pass the content top is unknown, so half the status bar height is the
        // first guess, and 0 when it can't be read.
        layoutSplash(getStatusBarHeight() / 2);
        appliedInsetTop = Integer.MIN_VALUE;
        View content = findViewById(android.R.id.content);
        if (content != null && !contentListenerAdded) {
            contentListenerAdded = true;
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // top is the content view's offset inside its parent. Only a changed value
                    // triggers a relayout, which avoids re-setting layout params on every layout
                    // pass.
                    if (top != appliedInsetTop) {
                        appliedInsetTop = top;
                        layoutSplash(top / 2);
                    }
                }
            });
        }
    }

    /** 按设计稿比例摆放主视觉插画与品牌 LOGO，主视觉与白卡再按 topInset 上移 */
    private void layoutSplash(int topInset) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm == null || dm.density <= 0 || dm.widthPixels <= 0) return;
        // Example: widthPixels 1440, heightPixels 3120, topInset 48 give scale 1.333, main image
        // 1484×1508, brand 731×360, brand bottom margin 184, mainUp 156 and main topMargin -204.
        float scale = dm.widthPixels / SPLASH_DESIGN_WIDTH;
        int mainUp = Math.round(dm.heightPixels * SPLASH_MAIN_UP_RATIO);
        int mainW = Math.round(SPLASH_MAIN_W_PX * scale);
        int mainH = Math.round(SPLASH_MAIN_H_PX * scale);
        int brandW = Math.round(SPLASH_BRAND_W_PX * scale);
        int brandH = Math.round(SPLASH_BRAND_H_PX * scale);
        int brandBottom = Math.round(dm.widthPixels * SPLASH_BRAND_BOTTOM_RATIO);
        ImageView splashMain = findViewById(R.id.yueke_privacy_splash_main);
        if (splashMain != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mainW, mainH, Gravity.CENTER);
            // A negative top margin on a centered child moves it up by the sum of the
            // screen-height ratio and the inset.
            lp.topMargin = -(mainUp + topInset);
            splashMain.setLayoutParams(lp);
        }
        View card = findViewById(R.id.yueke_privacy_card);
        // Only the card's existing params are edited, so its gravity and size from the layout XML
        // are kept and only the top margin changes.
        if (card != null && card.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) card.getLayoutParams();
            fp.topMargin = -topInset;
            card.setLayoutParams(fp);
        }
        ImageView splashBrand = findViewById(R.id.yueke_privacy_splash_brand);
        if (splashBrand != null) {
            // New params replace any from the layout, anchoring the brand at bottom center.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(brandW, brandH, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            lp.bottomMargin = brandBottom;
            splashBrand.setLayoutParams(lp);
        }
    }

    /** 状态栏像素高（0 = 读取失败，按无偏移处理） */
    private int getStatusBarHeight() {
        try {
            // Looks up the platform's dimension by name. An id of 0 means it was not found, so the
            // method returns 0.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Exception ignored) {}
        return 0;
    }

    private void addProtocolSpan(SpannableStringBuilder sb, int start, int end, final String url) {
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // Failure to open the link, for example when no app handles ACTION_VIEW, is
                    // swallowed and the dialog stays as is.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Throwable ignored) {}
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.yueke_privacy_link));
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // ---------- 仅浏览：介绍页 ----------

    private void showGuestPage() {
        // Makes the back key exit the app rather than being swallowed.
        showingGuestPage = true;
        setContentView(R.layout.yueke_activity_privacy_guest);
        LinearLayout container = findViewById(R.id.yueke_guest_container);
        for (int i = 0; i < GUEST_PAGES.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // With MATCH_PARENT width and WRAP_CONTENT height, adjustViewBounds sizes each image
            // to full width at its own aspect ratio, and FIT_XY then fills those bounds.
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(GUEST_PAGES[i]);
            container.addView(iv);
        }
        findViewById(R.id.yueke_guest_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 「立即使用」回到协议弹窗页
                showPrivacyDialog();
            }
        });
        container.setAlpha(0f);
        container.animate().alpha(1f).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    // ---------- 版本判定与记录 ----------

    private JSONObject privacyJson() {
        if (privacyJsonCache == null) {
            try {
                InputStream is = getAssets().open(PRIVACY_JSON_ASSET);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
                privacyJsonCache = new JSONObject(bos.toString("UTF-8"));
            } catch (Throwable t) {
                privacyJsonCache = new JSONObject();
            }
        }
        return privacyJsonCache;
    }

    private String privacyVersion() {
        String v = privacyJson().optString("version", "");
        // A missing or empty "version", including after a failed asset read, is treated as "1".
        return (v == null || v.length() == 0) ? "1" : v;
    }

    /** privacyJson 配 debugAlwaysPrompt=true 时 debug 包每次启动都弹窗；release 包恒为 false。 */
    private boolean debugAlwaysPrompt() {
        // Both conditions are required: the JSON flag alone has no effect in a build without
        // FLAG_DEBUGGABLE.
        return privacyJson().optBoolean("debugAlwaysPrompt", false) && isDebuggableBuild();
    }

    /** JS 同意标记为真，或记录的版本与当前 privacyVersion 一致，即视为已同意。 */
    private boolean isAgreedForCurrentVersion() {
        // Checked first, so it overrides even the agreed_by_js flag.
        if (debugAlwaysPrompt()) return false;                 // 调试强制弹窗：恒视未同意
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A true JS flag passes regardless of the stored version, and markGuest does not clear it.
        if (sp.getBoolean(KEY_AGREED_BY_JS, false)) return true;
        // Comparing on privacyVersion() means any string change to "version" in the asset brings
        // the dialog back. A missing stored value (null) never matches.
        return privacyVersion().equals(sp.getString(KEY_AGREED_VERSION, null));
    }

    /** debug 包（ApplicationInfo.FLAG_DEBUGGABLE）为真。 */
    private boolean isDebuggableBuild() {
        try {
            return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 同意：记录当前版本 + 回报运行时已同意。 */
    private void markAgreed() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_AGREED_VERSION, privacyVersion())
                .putBoolean(KEY_GUEST, false)
                .apply();
        // The runtime report is wrapped so a failure there doesn't block the local record or the
        // launch.
        setRuntimeAgreePrivacy(true);
    }

    /** 仅浏览：清除版本记录 + 标记访客 + 回报运行时未同意。 */
    private void markGuest() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .remove(KEY_AGREED_VERSION)
                .putBoolean(KEY_GUEST, true)
                .apply();
        setRuntimeAgreePrivacy(false);
    }

    private void setRuntimeAgreePrivacy(boolean agree) {
        try {
            PrivacyManager.getInstance().setAgreePrivacy(this, agree);
        } catch (Throwable ignored) {}
    }

    // ---------- 放行 ----------

    private void startRuntime() {
        // 记录放行时间戳（commit 同步落盘）
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putLong(KEY_PASSED_AT, System.currentTimeMillis())
                .commit();
        // Copying the launch intent carries its action, data and extras through to the runtime
        // activity.
        Intent intent = new Intent(getIntent());
        intent.setClassName(this, RUNTIME_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Disables the transition animation so the handoff shows no extra slide.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the dialog page, back is consumed and does nothing. On the intro page, finishAffinity
        // closes every activity in the task below this one too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showingGuestPage) {
                // 介绍页返回 = 退出应用
                finishAffinity();
            }
            return true; // 协议弹窗页拦截返回
        }
        return super.onKeyDown(keyCode, event);
    }

}
