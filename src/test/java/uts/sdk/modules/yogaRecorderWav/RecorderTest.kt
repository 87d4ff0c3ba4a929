/*
 * Tests the yogaRecorderWav calls against Robolectric's AudioRecord, fed by microphone() with
 * either a tone or silence. Recording runs in the background, so tests poll RecState.dataBytes
 * through waitUntil instead of sleeping a fixed time. Each test starts with a new page and the
 * tone, and tearDown cancels any recording left running, clears the source and destroys the page.
 * The format is 16 kHz mono 16-bit, so 32000 bytes per second is the figure behind every size
 * here.
 */
package uts.sdk.modules.yogaRecorderWav

import io.dcloud.PandoraEntry
import java.io.File
import java.io.RandomAccessFile
import java.util.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private lateinit var page: ActivityController<PandoraEntry>

    // 麦克风：每次读约 10 ms，给 500 Hz 正弦加一点噪声；tone 为 false 时什么也读不到
    private fun microphone(tone: Boolean) {
        // t carries across reads so the sine stays continuous, and seed 7 makes the noise the same
        // on each run.
        var t = 0
        val noise = Random(7)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Each read takes about 10 ms. With tone false the read returns 0 bytes, so
                    // nothing is recorded.
                    Thread.sleep(10)
                    if (!tone) return 0
                    for (i in 0 until sizeInBytes / 2) {
                        // nextInt(341) - 170 adds noise in -170..170 to an 8000 amplitude. At 16
                        // kHz a 500 Hz sine has 32 samples per period.
                        val s = (8000 * Math.sin(2 * Math.PI * 500 * t++ / 16000) + noise.nextInt(341) - 170).toInt()
                        audioData[offsetInBytes + 2 * i] = s.toByte()
                        audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                    }
                    return sizeInBytes
                }
            }
        }
    }

    private fun options(maxSeconds: Number? = null, dir: String? = null): WavRecStartOptionsJSONObject {
        val options = WavRecStartOptionsJSONObject()
        options.maxSeconds = maxSeconds
        options.dir = dir
        return options
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Polls every 20 ms for at most 10 s and then asserts, so a condition never met fails the
        // test rather than hanging it.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun le32(file: RandomAccessFile, at: Long): Int {
        file.seek(at)
        // WAV header fields are little-endian while readInt is big-endian, hence the byte swap.
        return Integer.reverseBytes(file.readInt())
    }

    @Before
    fun pageUp() {
        page = Robolectric.buildActivity(PandoraEntry::class.java).setup()
        microphone(true)
    }

    @After
    fun tearDown() {
        cancelByJs()
        ShadowAudioRecord.clearSource()
        page.destroy()
    }

    @Test
    fun startRecordsIntoCacheAndRefusesASecondStart() {
        val started = startByJs(null)
        assertTrue(started.ok)
        assertEquals(page.get().cacheDir.absolutePath, File(started.filePath).parent)
        assertEquals(listOf(16000, 1, 16), listOf(started.sampleRate, started.channels, started.bitsPerSample).map { it.toInt() })
        // A second start is refused even with a different dir. After cancel, a new start honours
        // dir.
        val second = startByJs(options(dir = "/elsewhere"))
        assertFalse(second.ok)
        assertEquals("已经有一段录音在进行中", second.errMsg)
        cancelByJs()

        val dir = File(page.get().filesDir, "rec").apply { mkdirs() }
        assertEquals(dir.absolutePath, File(startByJs(options(dir = dir.absolutePath)).filePath).parent)
    }

    @Test
    fun stopGivesAWavWhoseSizesMatchTheBytes() {
        val path = startByJs(null).filePath
        // 6400 bytes is 200 ms of audio.
        waitUntil { RecState.dataBytes.toInt() >= 6400 }
        val stopped = stopByJs()
        assertTrue(stopped.ok)
        assertEquals(path, stopped.filePath)
        val bytes = stopped.bytes.toInt()
        // durationMs follows from bytes at 32000 bytes per second: 6400 bytes gives 200 ms.
        assertEquals(bytes * 1000 / 32000, stopped.durationMs.toInt())
        // The file is a 44-byte header plus the data. Offset 4 holds the RIFF size, 36 plus the
        // data, and offset 40 holds the data size.
        RandomAccessFile(path, "r").use { wav ->
            assertEquals(44L + bytes, wav.length())
            assertEquals(36 + bytes, le32(wav, 4))
            assertEquals(bytes, le32(wav, 40))
        }
        // A second stop finds no recording.
        assertEquals("当前没有在录音", stopByJs().errMsg)
    }

    @Test
    fun recordingWithNoSoundIsRefusedAndDeleted() {
        microphone(false)
        val path = startByJs(null).filePath
        Thread.sleep(100)
        val stopped = stopByJs()
        assertFalse(stopped.ok)
        assertEquals("没录到声音，再说一次", stopped.errMsg)
        // A recording that read no sound is refused and its file removed.
        assertFalse(File(path).exists())
    }

    @Test
    fun cancelStopsAndDeletesTheFile() {
        val path = startByJs(null).filePath
        waitUntil { RecState.dataBytes.toInt() > 0 }
        cancelByJs()
        assertFalse(isRecordingByJs())
        assertFalse(File(path).exists())
    }

    @Test
    fun levelAndBandsFollowTheToneWithinRange() {
        startByJs(null)
        // 9600 bytes is 300 ms, enough for the level and bands to follow the tone.
        waitUntil { RecState.dataBytes.toInt() >= 3200 * 3 }
        repeat(5) {
            val level = getLevelByJs().toDouble()
            assertTrue("level $level", level > 0 && level <= 100)
            val bands = getBandsByJs().map { it.toDouble() }
            assertEquals(23, bands.size)
            assertTrue("bands $bands", bands.all { it in 0.0..100.0 })
            // 500 Hz 落在第 9 条，远处的第 1 条和最后一条应更低
            assertTrue("bands $bands", bands[9] > bands[0] && bands[9] > bands[22])
            Thread.sleep(50)
        }
        stopByJs()
        // After stop, both readings fall back to zero.
        assertEquals(0, getLevelByJs().toInt())
        assertTrue(getBandsByJs().all { it.toInt() == 0 })
    }

    @Test
    fun maxSecondsStopsTheRecordingByItself() {
        startByJs(options(maxSeconds = 1))
        waitUntil { !isRecordingByJs() }
        val stopped = stopByJs()
        assertTrue(stopped.ok)
        // maxSeconds 1 ends the recording at exactly 32000 bytes, one second.
        assertEquals(32000, stopped.bytes.toInt())
        // 时长再长，字节上限也截在 MAX_BYTES
        startByJs(options(maxSeconds = 600))
        // 600 s would be 19,200,000 bytes, but the limit stays at 4,800,000, which is 150 s.
        assertEquals(4800000, RecState.limitBytes.toInt())
    }

    @Test
    fun removeFileDeletesIt() {
        val file = File(page.get().cacheDir, "old.wav").apply { writeText("x") }
        // The file is removed by path.
        removeFileByJs(file.absolutePath)
        assertFalse(file.exists())
    }
}
