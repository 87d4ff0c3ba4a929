/*
 * Gives code outside the gate activity static access to the gate's SharedPreferences. One method
 * reads when the gate last let the user through, and the other records agreement made from the JS
 * side. Errors are swallowed and result in false or no write.
 */
package io.zensavex.yueke.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 协议闸门状态的静态读写入口：读取最近放行时间戳、记录 JS 侧同意标记。
 * 失败一律降级，不抛出。
 */
public class PrivacyGateBridge {

    private static final String PREFS_NAME = "yueke_privacy_gate";
    private static final String KEY_AGREED_BY_JS = "agreed_by_js";
    private static final String KEY_PASSED_AT = "gate_passed_at";
    private static final String KEY_GUEST = "guest";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 最近一次闸门放行距今是否在 windowMs 内。 */
    public static boolean isGateJustPassed(Context context, double windowMs) {
        try {
            long at = prefs(context).getLong(KEY_PASSED_AT, 0L);
            if (at <= 0) return false;
            long age = System.currentTimeMillis() - at;
            // Example: windowMs 3000 and a stamp 1200 ms old give true. A stamp in the future,
            // from the clock moving backwards, gives a negative age and false.
            return age >= 0 && age <= (long) windowMs;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 记录 JS 表态：agreed_by_js=true 并清 guest。 */
    public static void markAgreedByJs(Context context) {
        try {
            // Clearing guest here matches what markAgreed in the gate activity writes. The stored
            // version is left untouched, since the JS flag alone passes the gate.
            prefs(context).edit().putBoolean(KEY_AGREED_BY_JS, true).putBoolean(KEY_GUEST, false).apply();
        } catch (Throwable ignored) {}
    }
}
