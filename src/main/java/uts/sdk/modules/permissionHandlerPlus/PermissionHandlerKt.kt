/*
 * Reads and requests the Android runtime permissions behind the numeric permission ids of
 * permissionNameById, answering with the status codes that permissionStatusName reads: 1 granted,
 * 0 denied, 4 permanently denied, and 2 restricted for an id that has no Android runtime
 * permission.
 */
package uts.sdk.modules.permissionHandlerPlus

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

open class PermissionHandlerKt {

    // 权限 id 对应的清单权限；空表示 Android 上没有运行时权限
    private fun manifestPermissions(id: Int): Array<String> {
        // Several ids share a permission set: 3 and 5 both give the two location permissions, and
        // 7 and 14 both give RECORD_AUDIO. Ids not listed, such as 6, fall through to the empty
        // array.
        when (id) {
            0 -> return arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            1 -> return arrayOf(Manifest.permission.CAMERA)
            2 -> return arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            3, 5 -> return arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            4 -> return arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            7, 14 -> return arrayOf(Manifest.permission.RECORD_AUDIO)
            8 -> return arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
            9 -> return arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            32 -> return arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            33 -> return arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
            12 -> return arrayOf(Manifest.permission.BODY_SENSORS)
            35 -> return arrayOf(Manifest.permission.BODY_SENSORS_BACKGROUND)
            13 -> return arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
            15 -> return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            17 -> return arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            18 -> return arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION)
            19 -> return arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
            28 -> return arrayOf(Manifest.permission.BLUETOOTH_SCAN)
            29 -> return arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE)
            30 -> return arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            31 -> return arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
            36 -> return arrayOf(Manifest.permission.WRITE_CALENDAR)
            37 -> return arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        }
        // permissionStatus turns this empty array into 2 without asking the system.
        return arrayOf()
    }

    // 全部授予为 1；有被拒的：申请过且系统不再说明理由为 4，否则 0
    private fun permissionStatus(id: Int, context: Context, activity: Activity, requested: Boolean): Int {
        val permissions = manifestPermissions(id)
        if (permissions.isEmpty()) {
            return 2
        }
        // Only the permissions still missing are kept. For id 0 with READ_CALENDAR granted and
        // WRITE_CALENDAR not, denied holds just WRITE_CALENDAR, so the id is not reported as
        // granted.
        val denied = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) {
            return 1
        }
        // Android also gives no rationale for a permission never asked for, so the requested flag
        // is needed, or a fresh install would read as 4. One denied permission without a rationale
        // is enough to make the whole id 4.
        if (requested && denied.any { !activity.shouldShowRequestPermissionRationale(it) }) {
            return 4
        }
        return 0
    }

    /**
     * Passes requested as false, so a check never answers 4, and the callback runs before this
     * method returns.
     */
    fun checkPermissionStatus(id: Int, context: Context, activity: Activity, callback: (Any) -> Unit) {
        callback(permissionStatus(id, context, activity, false))
    }

    /**
     * 一次申请所有 id 的清单权限，答复后回传 id -> 状态；没有可申请的权限时直接回传。
     */
    fun requestPermissions(ids: UTSArray<Array<Int>>, context: Context, activity: Activity, callback: (Map<Int, Int>?, Map<String, String>?) -> Unit) {
        // Each manifest permission goes in once, however many ids name it: ids 0 and 37 together
        // add only READ_CALENDAR and WRITE_CALENDAR.
        val requestList = UTSArray<String>()
        for (group in ids) {
            for (id in group) {
                for (permission in manifestPermissions(id)) {
                    if (requestList.indexOf(permission) < 0) {
                        requestList.push(permission)
                    }
                }
            }
        }
        // The system's answer arguments are ignored, and each id's status is read again with
        // requested as true. A repeated id only overwrites its own entry, and the second callback
        // argument is always null.
        val answer = { _: Boolean, _: UTSArray<String> ->
            val result = Map<Int, Int>()
            for (group in ids) {
                for (id in group) {
                    result[id] = permissionStatus(id, context, activity, true)
                }
            }
            callback(result, null)
        }
        // With nothing to ask, for example only ids without Android permissions, the answer comes
        // at once and every id maps to 2.
        if (requestList.length == 0) {
            answer(true, requestList)
            return
        }
        // The same lambda serves as both the all-granted and the not-all-granted callback, so the
        // caller hears back either way once UTSAndroid gets the result.
        UTSAndroid.requestSystemPermission(activity, requestList, answer, answer)
    }
}
