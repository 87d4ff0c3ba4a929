/*
 * The app's start, as Android makes it, with Robolectric as the host: it launches the manifest's
 * launcher activity (the privacy gate), taps agree and brings up the runtime activity that the gate
 * started. The runtime's JS is not here, so this then calls the plugins as that JS would and prints
 * what each returned. It asserts nothing and is no test: `mvn -B test -Dtest=YuekeExample`.
 */
package io.zensavex.yueke

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.os.Looper
import android.view.View
import io.dcloud.PandoraEntry
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.zensavex.yueke.privacy.PrivacyGateActivity
import io.zensavex.yueke.privacy.PrivacyGateBridge
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.hmnPermission.checkPermissionsByJs
import uts.sdk.modules.permissionHandlerPlus.checkPermissionByJs
import uts.sdk.modules.yogaRecorderWav.getBandsByJs
import uts.sdk.modules.yogaRecorderWav.getLevelByJs
import uts.sdk.modules.yogaRecorderWav.startByJs
import uts.sdk.modules.yogaRecorderWav.stopByJs

@RunWith(RobolectricTestRunner::class)
class YuekeExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The intent is the manifest's launcher entry, and the double bang makes a manifest
        // without one fail here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val gate = Robolectric.buildActivity(PrivacyGateActivity::class.java, launch).setup().get()
        println("launcher activity: " + launch.component!!.className)
        gate.findViewById<View>(R.id.yueke_privacy_btn_agree)!!.performClick()
        // The agree tap acts only after the gate's delayed work runs, so the main looper is
        // advanced one second before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val runtimeIntent = shadowOf(gate).nextStartedActivity
        // Setting up the runtime activity from the gate's intent makes it the page the plugins
        // find through UTSAndroid.getUniActivity.
        Robolectric.buildActivity(PandoraEntry::class.java, runtimeIntent).setup()
        println("started runtime activity: " + runtimeIntent.component!!.className + ", gate finished: " + gate.isFinishing)

        // Should print true, since the gate was passed well within the three-second window.
        println("PrivacyGateBridge.isGateJustPassed(3000): " + PrivacyGateBridge.isGateJustPassed(app, 3000.0))

        // Only RECORD_AUDIO is granted, so the hmnPermission check should report CAMERA denied and
        // allGranted false, while the Microphone status reads granted.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val checked = checkPermissionsByJs(UTSArray<String>().apply { push(RECORD_AUDIO); push(CAMERA) })
        println("hmnPermission.checkPermissionsByJs: allGranted=" + checked.allGranted + " states=" + checked.states)
        checkPermissionByJs("Microphone", UTSCallback { println("permissionHandlerPlus.checkPermissionByJs(Microphone): " + it[0]) })

        // 麦克风：1 kHz 正弦，按 16 kHz 单声道 16 位的实时速度给出
        var t = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // At 16 kHz mono 16-bit the recorder takes 32 bytes per millisecond, so a
                    // 3200-byte read sleeps 100 ms and the input keeps real-time speed.
                    Thread.sleep(sizeInBytes / 32L)
                    for (i in offsetInBytes until offsetInBytes + sizeInBytes step 2) {
                        // t counts samples across reads so the wave stays continuous. 16000 / 1000
                        // gives 16 samples per period, at amplitude 6000 within the 16-bit range.
                        val s = (6000 * Math.sin(2 * Math.PI * 1000 * t++ / 16000)).toInt()
                        // Each sample is written little-endian, low byte first.
                        audioData[i] = s.toByte()
                        audioData[i + 1] = (s shr 8).toByte()
                    }
                    return sizeInBytes
                }
            }
        }
        val started = startByJs(null)
        println("yogaRecorderWav.startByJs: ok=" + started.ok + " filePath=" + started.filePath + " sampleRate=" + started.sampleRate)
        // 600 ms at 32000 bytes per second is about 19200 bytes, enough for level and bands to
        // show the tone.
        Thread.sleep(600)
        println("yogaRecorderWav.getLevelByJs: " + getLevelByJs())
        println("yogaRecorderWav.getBandsByJs: " + getBandsByJs())
        val stopped = stopByJs()
        println("yogaRecorderWav.stopByJs: ok=" + stopped.ok + " bytes=" + stopped.bytes + " durationMs=" + stopped.durationMs + " filePath=" + stopped.filePath)
        // Clears the shared source provider so later runs in the same process do not read this
        // tone.
        ShadowAudioRecord.clearSource()
    }
}
