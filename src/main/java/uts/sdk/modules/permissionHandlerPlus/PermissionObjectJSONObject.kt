/*
 * Same request settings as PermissionObject, in JSON object form, with the callbacks as JS
 * functions.
 */
package uts.sdk.modules.permissionHandlerPlus

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PermissionObjectJSONObject : UTSJSONObject() {
	open var names: UTSArray<String> = UTSArray()
	open lateinit var success: UTSCallback
	open lateinit var fail: UTSCallback
}
