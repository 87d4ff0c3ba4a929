/*
 * Stand-in for io.dcloud.uts.UTSAndroid of the hybrid-app runtime's plugin API, which no registry
 * serves: the app context, the runtime page (the io.dcloud.PandoraEntry stand-in while it is up),
 * and the system permission calls that the plugins make, on Android's own permission API.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import io.dcloud.PandoraEntry

object UTSAndroid {
    // 申请中的权限请求：requestCode -> (全部授予回调, 未全部授予回调)
    private val pending = HashMap<Int, Pair<(Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()
    private var nextRequestCode = 1

    fun getAppContext(): Context? {
        return PandoraEntry.appContext
    }

    fun getUniActivity(): Activity? {
        return PandoraEntry.current
    }

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean {
        return getSystemPermissionDenied(context, permissions).length == 0
    }

    fun getSystemPermissionDenied(context: Context, permissions: UTSArray<String>): UTSArray<String> {
        return permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }

    /**
     * 全部授予时调 success(true, 已授予)，否则调 fail(doNotAskAgain, 已授予)；
     * 被拒且系统不再给出理由说明即 doNotAskAgain。
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        val requestCode = nextRequestCode++
        pending[requestCode] = Pair(success, fail)
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** 运行时页面的 onRequestPermissionsResult 转到这里 */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callbacks = pending.remove(requestCode) ?: return
        val granted = UTSArray<String>()
        var doNotAskAgain = false
        for (i in permissions.indices) {
            if (i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.push(permissions[i])
            } else if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                doNotAskAgain = true
            }
        }
        // 请求被打断时两个数组都为空，按未授予处理
        if (permissions.isNotEmpty() && granted.length == permissions.size) {
            callbacks.first(true, granted)
        } else {
            callbacks.second(doNotAskAgain, granted)
        }
    }

    /** 打开系统设置里本应用的详情页 */
    fun gotoSystemPermissionActivity(activity: Activity, permissions: UTSArray<String>) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }
}
