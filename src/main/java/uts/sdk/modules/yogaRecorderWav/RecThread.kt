/*
 * Pulls PCM chunks from the shared AudioRecord into the shared file until running goes false, the
 * byte limit is reached or an error occurs, updating the byte count, level and bands after each
 * chunk. It then releases the recorder, rewrites the WAV header with the final size, closes the
 * file and clears running. Both record and file must be set in RecState before start.
 */
package uts.sdk.modules.yogaRecorderWav

import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus

open class RecThread: Thread() {
	override fun run() {
		val ar = RecState.record
		val rf = RecState.file
		if (ar == null || rf == null) {
			RecState.running = false
			return
		}

		val n = RecState.chunk.toInt()
		var buf = ByteArray(n)

		try {
			ar.startRecording()
		} catch (e: Throwable) {
			RecState.errMsg = "录音启动失败，请检查麦克风权限"
			RecState.running = false
			safeRelease(ar)
			RecState.record = null
			closeFile(rf)
			RecState.file = null
			return
		}

		// A read of 0 bytes just loops again.
		while (RecState.running) {
			val len = try { ar.read(buf, 0, n) } catch (e: Throwable) {
				RecState.errMsg = "读取音频失败"
				break
			}
			if (len > 0) {
				try { rf.write(buf, 0, len) } catch (e: Throwable) {
					RecState.errMsg = "写入录音文件失败"
					break
				}
				RecState.dataBytes = RecState.dataBytes + UTSNumber.from(len)
				RecState.level = calcLevel(buf, len, RecState.level)
				RecState.bands = calcBands(buf, len, RecState.bands)
				// A limitBytes of 0 means no limit. With 3200-byte chunks and a limit of 32000,
				// the loop stops after the tenth chunk.
				if (RecState.limitBytes > 0 && RecState.dataBytes.compareTo(RecState.limitBytes) >= 0) {
					break
				}
			} else if (len < 0) {
				RecState.errMsg = "录音被系统中断"
				break
			}
		}

		try { ar.stop() } catch (_: Throwable) {}
		safeRelease(ar)
		RecState.record = null

		// 回写 WAV 头
		try {
			// The header is written last because the data size is only known now, and its errors
			// are swallowed so the file is still closed.
			writeWavHeader(rf, RecState.dataBytes, RecState.rate, 1, BITS)
			rf.seek(44)
		} catch (_: Throwable) {}

		closeFile(rf)
		RecState.file = null
		RecState.running = false
	}
}
