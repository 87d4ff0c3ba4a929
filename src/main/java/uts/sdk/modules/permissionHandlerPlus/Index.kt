/*
 * Translates between permission names, numeric permission ids and numeric status codes, so callers
 * can use names while PermissionHandlerKt works with ints. checkPermission resolves one name to an
 * id, asks PermissionHandlerKt for its status using the app context and uni activity, and passes
 * the status word to complete. requestPermissions turns a list of names into ids and requests them
 * in one call. It then rebuilds an id-to-status result as a name-to-status string map for success,
 * or copies the error map into fail. The ByJs functions only adapt JS callbacks and JSON objects
 * to these two.
 */
package uts.sdk.modules.permissionHandlerPlus

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.resolveUTSKeyIterator

/**
 * Ids outside the listed cases, such as 20 or -1, fall through to "Unknown".
 */
internal fun permissionNameById(id: Int): String {
    when (id){
        0 -> return "Calendar"
        1 -> return "Camera"
        2 -> return "Contacts"
        3 -> return "Location"
        4 -> return "LocationAlways"
        5 -> return "LocationWhenInUse"
        6 -> return "MediaLibrary"
        7 -> return "Microphone"
        8 -> return "Phone"
        9 -> return "Photos"
        10 -> return "PhotosAddOnly"
        11 -> return "Reminders"
        12 -> return "Sensors"
        13 -> return "Sms"
        14 -> return "Speech"
        15 -> return "Storage"
        16 -> return "IgnoreBatteryOptimizations"
        17 -> return "Notification"
        18 -> return "AccessMediaLocation"
        19 -> return "ActivityRecognition"
        21 -> return "Bluetooth"
        22 -> return "ManageExternalStorage"
        23 -> return "SystemAlertWindow"
        24 -> return "RequestInstallPackages"
        25 -> return "AppTrackingTransparency"
        26 -> return "CriticalAlerts"
        27 -> return "AccessNotificationPolicy"
        28 -> return "BluetoothScan"
        29 -> return "BluetoothAdvertise"
        30 -> return "BluetoothConnect"
        31 -> return "NearbyWifiDevices"
        32 -> return "Videos"
        33 -> return "Audio"
        34 -> return "ScheduleExactAlarm"
        35 -> return "SensorsAlways"
        36 -> return "CalendarWriteOnly"
        37 -> return "CalendarFullAccess"
        38 -> return "Assistant"
        39 -> return "BackgroundRefresh"
    }
    return "Unknown"
}

/**
 * 通过权限名称查询权限id
 * @param name 权限名称
 * @return 权限id，未知名称返回-1
 */
internal fun permissionIdByName(name: String): Int {
    // The match is exact and case-sensitive, so "camera" gives -1. "Unknown" maps to 20, which is
    // not -1, so it passes the callers' checks.
    when (name){
        "Calendar" -> return 0
        "Camera" -> return 1
        "Contacts" -> return 2
        "Location" -> return 3
        "LocationAlways" -> return 4
        "LocationWhenInUse" -> return 5
        "MediaLibrary" -> return 6
        "Microphone" -> return 7
        "Phone" -> return 8
        "Photos" -> return 9
        "PhotosAddOnly" -> return 10
        "Reminders" -> return 11
        "Sensors" -> return 12
        "Sms" -> return 13
        "Speech" -> return 14
        "Storage" -> return 15
        "IgnoreBatteryOptimizations" -> return 16
        "Notification" -> return 17
        "AccessMediaLocation" -> return 18
        "ActivityRecognition" -> return 19
        "Unknown" -> return 20
        "Bluetooth" -> return 21
        "ManageExternalStorage" -> return 22
        "SystemAlertWindow" -> return 23
        "RequestInstallPackages" -> return 24
        "AppTrackingTransparency" -> return 25
        "CriticalAlerts" -> return 26
        "AccessNotificationPolicy" -> return 27
        "BluetoothScan" -> return 28
        "BluetoothAdvertise" -> return 29
        "BluetoothConnect" -> return 30
        "NearbyWifiDevices" -> return 31
        "Videos" -> return 32
        "Audio" -> return 33
        "ScheduleExactAlarm" -> return 34
        "SensorsAlways" -> return 35
        "CalendarWriteOnly" -> return 36
        "CalendarFullAccess" -> return 37
        "Assistant" -> return 38
        "BackgroundRefresh" -> return 39
    }
    return -1
}

/**
 * Status codes 0 to 5 have names, and any other int falls through to the default string.
 */
internal fun permissionStatusName(status: Int): String {
    when (status){
        1 -> return "granted"
        0 -> return "denied"
        2 -> return "restricted"
        4 -> return "permanentlyDenied"
        3 -> return "limited"
        5 -> return "provisional"
    }
    return "unkonwn"
}

/**
 * 查询权限状态
 * @param permission 权限名
 * @param complete 状态回调
 * @return void 
 */
internal fun checkPermission(permission: String, complete: (String)->Unit){
    var id = permissionIdByName(permission)
    // An unknown name is reported through the same complete channel as a status word, so callers
    // can only tell it apart by its text.
    if (id == -1){
        complete("unkown permission")
        return
    }

    // The !! makes a missing context or activity throw here instead of reaching complete, and a
    // non-Int status value would fail the cast.
    PermissionHandlerKt().checkPermissionStatus(id,UTSAndroid.getAppContext()!!,UTSAndroid.getUniActivity()!!){
        complete(permissionStatusName(it as Int))
    }
}

/**
 * 申请授权
 * @param permission 权限名称列表及成功、失败回调
 * @return void
 */
internal fun requestPermissions(permission: PermissionObject){
    // Each id is wrapped in a one-element array, so ["Camera","Foo","Microphone"] becomes
    // [[1],[7]].
    var permissionIds = UTSArray<Array<Int>>()
    for(name in resolveUTSKeyIterator(permission.names)){
        val id = permissionIdByName(name as String)
        if (id == -1){
            continue
        }
        permissionIds.push(arrayOf(id))
    }

    // fail runs only when every name is unknown, and a mix of known and unknown names requests
    // just the known ones.
    if (permissionIds.size == 0){
        val failMap = Map<String,String>()
        failMap.set("code","-1")
        failMap.set("msg","unkown permission")
        permission.fail(failMap)
        return
    }
    PermissionHandlerKt().requestPermissions(permissionIds,UTSAndroid.getAppContext()!!,UTSAndroid.getUniActivity()!!){ result, error ->
        console.log(result,error)
        // A non-null error wins, and any result that comes with it is ignored.
        if (error != null){
            var resultError = Map<String,String>()
            error.forEach { key, value ->
                resultError.set(key, value)
            }
            permission.fail(resultError)
            return@requestPermissions
        }

        var resultMap = Map<String,String>()
        // A null result still calls success, with an empty map. Otherwise {1:1} becomes
        // {"Camera":"granted"}.
        result?.forEach { key, value ->
            resultMap.set(permissionNameById(key),permissionStatusName(value))
        }

        permission.success(resultMap)
    }
}




internal fun checkPermissionByJs(permission: String, complete:UTSCallback){
    // 复用回调上缓存的函数，首次调用时创建
    val fnJS = if (complete.fnJS != null) {
        complete.fnJS
    } else {
        complete.fnJS = { key: String ->
            complete.invoke(key)
        }
        complete.fnJS
    }
    checkPermission(permission, fnJS as (String) -> Unit)
}


/**
 * Wraps the JSON object's callbacks in a PermissionObject, so both entry points share one request
 * path.
 */
internal fun requestPermissionsByJs(permission: PermissionObjectJSONObject){
    requestPermissions(PermissionObject(names = permission.names,
        success = {
            permission.success(it)
        },
        fail = {
            permission.fail(it)
        }
    ))
}
