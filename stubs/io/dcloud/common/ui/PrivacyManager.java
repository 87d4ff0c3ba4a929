/*
 * Stand-in for the hybrid-app runtime's io.dcloud.common.ui.PrivacyManager, which no registry
 * serves. It keeps only what the privacy gate calls: the shared instance, and setAgreePrivacy,
 * which remembers the user's answer in the runtime's own SharedPreferences.
 */
package io.dcloud.common.ui;

import android.content.Context;

/**
 * 运行时的隐私同意状态（替身）：记住闸门回报的同意 / 未同意。
 */
public class PrivacyManager {

    private static final String PREFS_NAME = "dcloud_privacy";
    private static final String KEY_AGREE = "agree_privacy";
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    public void setAgreePrivacy(Context context, boolean agree) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREE, agree).apply();
    }
}
