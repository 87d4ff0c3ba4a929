/*
 * Tests the privacy gate that the manifest launches: the dialog's two linked titles, agreeing,
 * browsing as a guest, skipping on relaunch, the back key and PrivacyGateBridge's pass window.
 * State lives in two SharedPreferences files: the gate's own, holding agreed_version, guest and
 * gate_passed_at, and the runtime's, where the agreement flag lands. Each test starts through
 * launch(), and the passing paths end in assertRuntimeStarted, which checks that the launch extra
 * reaches the runtime activity. Agreeing takes effect only after idle() runs the main looper.
 */
package io.zensavex.yueke.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.zensavex.yueke.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences gatePrefs() {
        return app.getSharedPreferences("yueke_privacy_gate", Context.MODE_PRIVATE);
    }

    private boolean runtimeAgreed() {
        // Reads the flag that PrivacyManager.setAgreePrivacy writes, and the false default means
        // an unanswered gate counts as not agreed.
        return app.getSharedPreferences("dcloud_privacy", Context.MODE_PRIVATE).getBoolean("agree_privacy", false);
    }

    /** 按清单的启动项启动闸门，带一个启动参数 */
    private PrivacyGateActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher is the gate itself.
        assertEquals(PrivacyGateActivity.class.getName(), intent.getComponent().getClassName());
        // assertRuntimeStarted expects to find this extra forwarded to the runtime activity.
        intent.putExtra("launch_arg", "push-42");
        return Robolectric.buildActivity(PrivacyGateActivity.class, intent).setup().get();
    }

    private void idle() {
        // One second of main-looper time lets the gate's delayed steps after a button tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertRuntimeStarted(Activity gate) {
        Intent started = shadowOf(gate).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("io.dcloud.PandoraEntry", started.getComponent().getClassName());
        assertEquals("push-42", started.getStringExtra("launch_arg"));
        assertTrue(gate.isFinishing());
        // A 3000 ms window right after the gate finishes must count as just passed.
        assertTrue(PrivacyGateBridge.isGateJustPassed(app, 3000));
    }

    @Test
    public void firstLaunchShowsDialogWhoseTitlesOpenTheirUrls() {
        PrivacyGateActivity gate = launch();
        TextView p1 = gate.findViewById(R.id.yueke_privacy_para1);
        assertTrue(((TextView) gate.findViewById(R.id.yueke_privacy_para2)).getText().toString().contains("麦克风"));
        Spanned text = (Spanned) p1.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // There must be exactly two clickable spans, and each must cover its title text and open
        // its own address as an ACTION_VIEW intent without closing the gate.
        assertEquals(2, spans.length);
        String[] titles = {"《服务协议》", "《隐私政策》"};
        String[] urls = {"https://www.app-vendor.example/userGreement/", "https://www.app-vendor.example/privacyaGreement/"};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(p1);
            Intent view = shadowOf(gate).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        assertFalse(gate.isFinishing());
    }

    @Test
    public void agreeStoresVersionAndStartsRuntimeWithLaunchExtras() {
        PrivacyGateActivity gate = launch();
        gate.findViewById(R.id.yueke_privacy_btn_agree).performClick();
        // 动画未结束前的第二次点击不生效
        gate.findViewById(R.id.yueke_privacy_btn_guest).performClick();
        // Nothing is stored until the delayed step runs. After idle the stored values are those of
        // agreeing, so the guest tap made during the animation left no trace.
        assertNull(gatePrefs().getString("agreed_version", null));
        idle();
        assertEquals("1", gatePrefs().getString("agreed_version", null));
        // The default true proves guest was written as false, not just left unset.
        assertFalse(gatePrefs().getBoolean("guest", true));
        assertTrue(runtimeAgreed());
        assertRuntimeStarted(gate);
    }

    @Test
    public void browseOnlyShowsIntroWhoseButtonBringsTheDialogBack() {
        // An older agreed version, 0, makes the dialog show, and choosing guest must then remove
        // that version rather than keep it.
        gatePrefs().edit().putString("agreed_version", "0").commit();
        PrivacyGateActivity gate = launch();
        gate.findViewById(R.id.yueke_privacy_btn_guest).performClick();
        idle();
        assertFalse(gatePrefs().contains("agreed_version"));
        assertTrue(gatePrefs().getBoolean("guest", false));
        assertFalse(runtimeAgreed());
        LinearLayout container = gate.findViewById(R.id.yueke_guest_container);
        // The guest intro replaces the dialog: guest_container has eight children and the dialog's
        // paragraph view is gone.
        assertEquals(8, container.getChildCount());
        assertNull(gate.findViewById(R.id.yueke_privacy_para1));

        // The intro's apply button rebuilds the dialog, and agreeing from it starts the runtime as
        // on a first launch.
        gate.findViewById(R.id.yueke_guest_apply).performClick();
        assertNotNull(gate.findViewById(R.id.yueke_privacy_para1));
        gate.findViewById(R.id.yueke_privacy_btn_agree).performClick();
        idle();
        assertRuntimeStarted(gate);
    }

    @Test
    public void relaunchSkipsDialogOnlyForTheCurrentVersion() {
        // Version 1 passes straight through with no tap, while version 2 shows the dialog again,
        // so the stored version must equal the current one, not merely reach it.
        gatePrefs().edit().putString("agreed_version", "1").commit();
        assertRuntimeStarted(launch());

        gatePrefs().edit().putString("agreed_version", "2").commit();
        PrivacyGateActivity gate = launch();
        assertNotNull(gate.findViewById(R.id.yueke_privacy_para1));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void backIsConsumedOnDialogAndExitsFromIntro() {
        PrivacyGateActivity gate = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On the dialog, back is consumed and the gate stays open. On the guest intro, back is
        // consumed and closes the gate.
        assertTrue(gate.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(gate.isFinishing());

        gate.findViewById(R.id.yueke_privacy_btn_guest).performClick();
        idle();
        assertTrue(gate.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void bridgeReadsThePassWindowAndJsAgreementPassesTheGate() {
        assertFalse(PrivacyGateBridge.isGateJustPassed(app, 3000));
        // Passed 5 s ago: outside a 3 s window, inside an 8 s one.
        gatePrefs().edit().putLong("gate_passed_at", System.currentTimeMillis() - 5000).commit();
        assertFalse(PrivacyGateBridge.isGateJustPassed(app, 3000));
        assertTrue(PrivacyGateBridge.isGateJustPassed(app, 8000));
        // A time 5 s in the future does not count, even within the 8 s window.
        gatePrefs().edit().putLong("gate_passed_at", System.currentTimeMillis() + 5000).commit();
        assertFalse(PrivacyGateBridge.isGateJustPassed(app, 8000));

        // Agreeing from JS clears guest and lets the next launch go straight to the runtime.
        PrivacyGateBridge.markAgreedByJs(app);
        assertFalse(gatePrefs().getBoolean("guest", true));
        assertRuntimeStarted(launch());
    }
}
