/*
 * Stand-in for the hybrid-app runtime's entry Activity io.dcloud.PandoraEntry, which no registry
 * serves. The real one hosts the app's pages; this one is a plain screen. While it is up it is the
 * runtime page that the plugin API (io.dcloud.uts.UTSAndroid) hands to the plugins, and it passes
 * the answers to their permission requests back to that API.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.uts.UTSAndroid;

/**
 * 运行时入口页（替身）：空白页面，供插件取当前页面与应用上下文。
 */
public class PandoraEntry extends Activity {

    /** 当前运行时页面；未启动或已销毁时为 null。 */
    public static PandoraEntry current;
    /** 应用上下文，页面首次启动后一直保留。 */
    public static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        current = this;
        appContext = getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UTSAndroid.INSTANCE.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
