/*
 * Tests the permissionHandlerPlus JS calls on a runtime page that JUnit builds afresh for each
 * test through the page field. request fills a PermissionObjectJSONObject, and answer hands a
 * result to the page's last permission request as the system would. Callbacks record only their
 * first argument, so assertions compare status words and maps.
 */
package uts.sdk.modules.permissionHandlerPlus

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import io.dcloud.PandoraEntry
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PermissionHandlerPlusTest {
    private val page: ActivityController<PandoraEntry> = Robolectric.buildActivity(PandoraEntry::class.java).setup()
    private val activity = page.get()

    // 记下 JS 回调收到的第一个参数
    private fun callback(into: MutableList<Any?>) = UTSCallback { into.add(it[0]) }

    private fun request(vararg names: String, successes: MutableList<Any?>, fails: MutableList<Any?>) {
        val options = PermissionObjectJSONObject()
        names.forEach { options.names.push(it) }
        options.success = callback(successes)
        options.fail = callback(fails)
        requestPermissionsByJs(options)
    }

    /**
     * Results go through the page to UTSAndroid, which settles the pending request by its code.
     */
    private fun answer(vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    @After
    fun pageDown() {
        page.destroy()
    }

    @Test
    fun checkGivesTheStatusWord() {
        val states = mutableListOf<Any?>()
        checkPermissionByJs("Microphone", callback(states))
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        checkPermissionByJs("Microphone", callback(states))
        checkPermissionByJs("Reminders", callback(states))
        // Names are case-sensitive. Reminders has no Android permission and reads restricted,
        // while lowercase microphone is not known at all.
        checkPermissionByJs("microphone", callback(states))
        assertEquals(listOf("denied", "granted", "restricted", "unkown permission"), states)
    }

    @Test
    fun requestAnswersByNameAfterTheSystemDoes() {
        val successes = mutableListOf<Any?>()
        val fails = mutableListOf<Any?>()
        // The unknown name Foo is dropped from both the system request and the answer map.
        request("Camera", "Foo", "Microphone", successes = successes, fails = fails)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(0, successes.size)

        shadowOf(activity.application).grantPermissions(CAMERA)
        // RECORD_AUDIO refused without a rationale after a request counts as permanentlyDenied.
        // Success fires once, only after the answer, and fail does not fire.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        assertEquals(listOf(mapOf("Camera" to "granted", "Microphone" to "permanentlyDenied")), successes)
        assertEquals(0, fails.size)
    }

    @Test
    fun requestWithOnlyUnknownNamesFails() {
        val successes = mutableListOf<Any?>()
        val fails = mutableListOf<Any?>()
        request("Foo", successes = successes, fails = fails)
        // With nothing to ask, no system request is made and fail gets code -1.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(listOf(mapOf("code" to "-1", "msg" to "unkown permission")), fails)
        assertEquals(0, successes.size)
    }
}
