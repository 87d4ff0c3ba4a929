/*
 * Tests the hmnPermission plugin's check, request and settings calls on a runtime page built by
 * pageUp, whose grants are set through Robolectric's shadow application. A request returns a
 * Deferred that completes only once the page's onRequestPermissionsResult is called, so tests read
 * the shadow's last request and answer it themselves. pageDown destroys the page after each test,
 * which clears PandoraEntry.current so the next test does not find it.
 */
package uts.sdk.modules.hmnPermission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import io.dcloud.PandoraEntry
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Deferred.getCompleted is experimental in kotlinx.coroutines and needs this opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HmnPermissionTest {
    /**
     * Stays null until pageUp runs, since one test calls the plugin with no page at all.
     */
    private var page: ActivityController<PandoraEntry>? = null

    private fun pageUp(vararg granted: String): PandoraEntry {
        val controller = Robolectric.buildActivity(PandoraEntry::class.java).setup()
        page = controller
        // Grants come after setup, so the page itself starts with none.
        shadowOf(controller.get().application).grantPermissions(*granted)
        return controller.get()
    }

    private fun list(vararg items: String): UTSArray<String> {
        val array = UTSArray<String>()
        items.forEach { array.push(it) }
        return array
    }

    @After
    fun pageDown() {
        page?.destroy()
    }

    @Test
    fun checkSplitsGrantedAndDeniedAndNeedsAPage() {
        // With no runtime page up, the check throws UTSError instead of answering.
        assertThrows(UTSError::class.java) { checkPermissionsByJs(list(CAMERA)) }
        pageUp(CAMERA)
        val result = checkPermissionsByJs(list(CAMERA, RECORD_AUDIO))
        assertFalse(result.allGranted)
        assertEquals(listOf(CAMERA), result.grantedList)
        assertEquals(listOf(RECORD_AUDIO), result.deniedList)
        assertEquals(mapOf(CAMERA to "GRANTED", RECORD_AUDIO to "DENIED"), result.states)
    }

    @Test
    fun requestResolvesAtOnceWhenAllAreGranted() {
        val activity = pageUp(CAMERA, RECORD_AUDIO)
        val result = runBlocking { requestPermissionsByJs(list(CAMERA, RECORD_AUDIO)) }.getCompleted()
        assertTrue(result.allGranted)
        // No system request is made when nothing is missing.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun requestAsksForDeniedOnlyAndMergesTheAnswer() {
        val activity = pageUp(CAMERA)
        val deferred = runBlocking { requestPermissionsByJs(list(CAMERA, RECORD_AUDIO, READ_CONTACTS)) }
        val request = shadowOf(activity).lastRequestedPermission
        // Only the two missing permissions are asked for, in the caller's order, and the result
        // waits for the answer.
        assertEquals(listOf(RECORD_AUDIO, READ_CONTACTS), request.requestedPermissions.toList())
        assertFalse(deferred.isCompleted)

        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        val result = deferred.getCompleted()
        // Permissions granted by this answer come before those granted already. READ_CONTACTS is
        // refused with no rationale shown, which is Robolectric's default, so it reads as don't
        // ask again.
        assertEquals(listOf(RECORD_AUDIO, CAMERA), result.grantedList)
        assertEquals(listOf(READ_CONTACTS), result.deniedList)
        assertTrue(result.doNotAskAgain)
        assertEquals("DENIED_DONT_ASK_AGAIN", result.states[READ_CONTACTS])
    }

    @Test
    fun refusalWithRationaleIsPlainDenied() {
        val activity = pageUp()
        // With a rationale shown, the same refusal stays plain DENIED and doNotAskAgain is false.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val deferred = runBlocking { requestPermissionsByJs(list(CAMERA)) }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        val result = deferred.getCompleted()
        assertFalse(result.doNotAskAgain)
        assertEquals(mapOf(CAMERA to "DENIED"), result.states)
    }

    @Test
    fun openSystemPermissionPageOpensAppDetails() {
        val activity = pageUp()
        openSystemPermissionPageByJs(list(CAMERA))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings page is the app's details page, named by its package.
        assertEquals("package:io.zensavex.yueke", intent.dataString)
    }
}
