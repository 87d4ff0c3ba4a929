/*
 * Wraps the UTSAndroid permission calls for checking, requesting and opening the system settings
 * page, and turns each outcome into a PermissionResult through buildResult. checkPermissions
 * answers at once. requestPermissions asks only for the permissions still denied, and resolves its
 * promise from either the grant callback or the deny callback, adding back the permissions that
 * were already granted. The ByJs functions pass straight through, and requestPermissionsByJs turns
 * the promise into a Deferred. Every entry point needs a current activity, otherwise getActivity
 * throws.
 */
package uts.sdk.modules.hmnPermission

import android.app.Activity

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

/**
 * Throws instead of returning null, so each public call fails at once when no page activity is
 * available.
 */
fun getActivity(): Activity {
    return UTSAndroid.getUniActivity()
            ?: throw UTSError("No Activity. 请在页面已启动的场景调用（比如 onLoad/onShow 后）")
}

/**
 * Keeps the first occurrence of each string in its original order, for example [a, b, a] becomes
 * [a, b].
 */
fun uniqueStrings(list: UTSArray<String>): UTSArray<String> {
    val result = UTSArray<String>()
    for (item in list) {
        if (result.indexOf(item) < 0) {
            result.push(item)
        }
    }
    return result
}

/**
 * A permission in grantedList is GRANTED even if it is also in the don't-ask-again list, and one
 * found in neither list is DENIED; allGranted is true only when both denied lists are empty.
 */
fun buildResult(
    permissions: UTSArray<String>,
    grantedList: UTSArray<String>,
    deniedList: UTSArray<String>,
    deniedDontAskAgainList: UTSArray<String>,
    doNotAskAgain: Boolean
): PermissionResult {
    val states = Map<String, String>()
    for (permission in permissions) {
        if (grantedList.indexOf(permission) >= 0) {
            states[permission] = "GRANTED"
        } else if (deniedDontAskAgainList.indexOf(permission) >= 0) {
            states[permission] = "DENIED_DONT_ASK_AGAIN"
        } else {
            states[permission] = "DENIED"
        }
    }
    return PermissionResult(
            allGranted = numberEquals(deniedList.length, 0) && numberEquals(deniedDontAskAgainList.length, 0),
            grantedList = grantedList,
            deniedList = deniedList,
            deniedDontAskAgainList = deniedDontAskAgainList,
            doNotAskAgain = doNotAskAgain,
            states = states
    )
}

fun checkPermissions(permissions: UTSArray<String>): PermissionResult {
    val activity = getActivity()
    //这里直接使用返回结果
    val allGranted = UTSAndroid.checkSystemPermissionGranted(activity, permissions)
    val deniedList = UTSAndroid.getSystemPermissionDenied(activity, permissions)
    return buildResult(
            permissions,
            if (allGranted) permissions else permissions.filter { item -> deniedList.indexOf(item) < 0 },
            deniedList,
            UTSArray(),
            false
    )
}

fun requestPermissions(permissions: UTSArray<String>): UTSPromise<PermissionResult> {
    val activity = getActivity()
    val requestList = UTSAndroid.getSystemPermissionDenied(activity, permissions)
    // With nothing denied, the promise resolves at once and no system dialog is shown.
    if (numberEquals(requestList.length, 0)) {
        return UTSPromise.resolve(buildResult(permissions, permissions, UTSArray(), UTSArray(), false))
    }
    // The callbacks report only on requestList, so the permissions that were already granted are
    // kept here and merged back in.
    val alreadyGrantedList = permissions.filter { item -> requestList.indexOf(item) < 0 }

    return UTSPromise { resolve, _ ->
        UTSAndroid.requestSystemPermission(activity,
                requestList,
                { allRight: Boolean, grantedList: UTSArray<String> ->
                    val finalGrantedList = uniqueStrings(grantedList.concat(alreadyGrantedList))
                    // With permissions [A, B, C], A already granted and the callback granting [B],
                    // the result is granted [B, A] and denied [C].
                    val deniedList = permissions.filter { item -> finalGrantedList.indexOf(item) < 0 }
                    resolve(buildResult(permissions, finalGrantedList, deniedList, UTSArray(), false))
                },
                { neverAskAgain: Boolean, grantedList: UTSArray<String> ->
                    val finalGrantedList = uniqueStrings(grantedList.concat(alreadyGrantedList))
                    val deniedList = permissions.filter { item -> finalGrantedList.indexOf(item) < 0 }
                    // When neverAskAgain is true, every denied permission is also marked
                    // DENIED_DONT_ASK_AGAIN. Both callbacks resolve the promise and neither
                    // rejects it.
                    resolve(buildResult(
                            permissions,
                            finalGrantedList,
                            deniedList,
                            if (neverAskAgain) deniedList else UTSArray(),
                            neverAskAgain
                    ))
                }
        )
    }
}

fun openSystemPermissionPage(permissions: UTSArray<String>) {
    val activity = getActivity()
    UTSAndroid.gotoSystemPermissionActivity(activity, permissions)
}

fun checkPermissionsByJs(permissions: UTSArray<String>): PermissionResult {
    return checkPermissions(permissions)
}

suspend fun requestPermissionsByJs(permissions: UTSArray<String>): Deferred<PermissionResult> {
    return requestPermissions(permissions).toDeferred()
}

fun openSystemPermissionPageByJs(permissions: UTSArray<String>) {
    openSystemPermissionPage(permissions)
}
