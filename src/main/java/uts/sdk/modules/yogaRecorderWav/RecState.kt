/*
 * Holds the one shared recording session as static fields: the recorder, the output file, the
 * worker thread and the counters that RecThread updates while other code reads them.
 */
package uts.sdk.modules.yogaRecorderWav

import android.media.AudioRecord
import io.dcloud.uts.UTSArray
import java.io.RandomAccessFile

open class RecState {
	companion object {
		@Volatile
		var running: Boolean = false
		var record: AudioRecord? = null
		var file: RandomAccessFile? = null
		var job: RecThread? = null
		var path: String = ""
		var rate: Number = DEFAULT_RATE
		var chunk: Number = 3200 // 每次读取的字节数
		var dataBytes: Number = 0
		var level: Number = 0
		var bands: UTSArray<Number> = UTSArray()
		var limitBytes: Number = 0
		var errMsg: String = ""
	}
}
