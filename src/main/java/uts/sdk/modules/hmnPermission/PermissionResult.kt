/*
 * Holds one permission outcome: the granted and denied name lists, a don't-ask-again flag and
 * list, and a state string for each requested permission.
 */
package uts.sdk.modules.hmnPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PermissionResult (
  @JsonNotNull
  var allGranted: Boolean = false,
  @JsonNotNull
  var grantedList: UTSArray<String>,
  @JsonNotNull
  var deniedList: UTSArray<String>,
  @JsonNotNull
  var deniedDontAskAgainList: UTSArray<String>,
  @JsonNotNull
  var doNotAskAgain: Boolean = false,
  @JsonNotNull
  var states: Map<String, String>
): UTSObject()
