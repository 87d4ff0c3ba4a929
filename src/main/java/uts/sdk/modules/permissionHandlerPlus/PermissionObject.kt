package uts.sdk.modules.permissionHandlerPlus

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/** 申请入参（App 侧对象）：权限名列表及成功、失败回调 */
open class PermissionObject(
	open var names: UTSArray<String>,
	open var success: (res: Map<String, String>) -> Unit,
	open var fail: (res: Map<String, String>) -> Unit
) : UTSObject()
