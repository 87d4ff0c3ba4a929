/*
 * Records 16-bit mono PCM from the Android microphone into a WAV file and turns audio blocks into
 * a 0~100 level and 23 spectrum bars. start picks a usable rate and buffer, opens an AudioRecord,
 * and writes a header with a zero data length. It then fills RecState with the recorder, file,
 * rate, chunk and byte limit, sets the running flag and starts a RecThread. stop clears that flag,
 * waits up to 3 seconds for the thread, and builds its result from RecState.dataBytes and
 * RecState.rate; cancel does the same wait but deletes the file. The query functions only read
 * RecState, and the ByJs wrappers forward to the lambdas.
 */
package uts.sdk.modules.yogaRecorderWav

import android.media.AudioFormat
import android.media.AudioRecord
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.io.File
import java.io.RandomAccessFile

/**
 * yoga-recorder-wav：边录边写 WAV + 声浪电平 + 频谱
 */

// ===================== 常量 =====================

val DEFAULT_RATE: Number = 16000
val MAX_SECONDS_DEFAULT: Number = 60
val BITS: Number = 16
val BYTES_PER_SAMPLE: Number = 2
/**
 * Cap on PCM bytes whatever maxSeconds asks for: 150 s at 16000 Hz mono 16-bit, about 54 s at
 * 44100 Hz.
 */
val MAX_BYTES: Number = 4800000

// ===================== WAV 头 =====================

fun writeTag(file: RandomAccessFile, b0: Number, b1: Number, b2: Number, b3: Number) {
  file.writeByte(b0.toInt() and 0xff)
  file.writeByte(b1.toInt() and 0xff)
  file.writeByte(b2.toInt() and 0xff)
  file.writeByte(b3.toInt() and 0xff)
}

fun writeU16LE(file: RandomAccessFile, v: Number) {
  val x = v.toInt()
  file.writeByte(x and 0xff)
  file.writeByte((x shr 8) and 0xff)
}

fun writeU32LE(file: RandomAccessFile, v: Number) {
  val x = v.toInt()
  // Least significant byte first, as WAV fields are little-endian: 0x12345678 is written as 78 56
  // 34 12.
  file.writeByte(x and 0xff)
  file.writeByte((x shr 8) and 0xff)
  file.writeByte((x shr 16) and 0xff)
  file.writeByte((x shr 24) and 0xff)
}

fun writeWavHeader(file: RandomAccessFile, dataBytes: Number, rate: Number, channels: Number, bits: Number) {
  // For 16000 Hz mono 16-bit, blockAlign = 1*16/8 = 2 bytes per frame and byteRate = 16000*2 =
  // 32000 bytes per second.
  val byteRate = rate * (channels * bits / 8)
  val blockAlign = channels * bits / 8
  // Always writes from offset 0, so calling it again after data is appended only patches the
  // 44-byte header.
  file.seek(0L)
  writeTag(file, 0x52, 0x49, 0x46, 0x46) // RIFF
  // The RIFF size excludes its own 8-byte tag and size field, hence 36 plus the data length.
  writeU32LE(file, 36 + dataBytes)
  writeTag(file, 0x57, 0x41, 0x56, 0x45)  // WAVE
  writeTag(file, 0x66, 0x6d, 0x74, 0x20)  // fmt
  writeU32LE(file, 16)
  writeU16LE(file, 1)
  writeU16LE(file, channels)
  writeU32LE(file, rate)
  writeU32LE(file, byteRate)
  writeU16LE(file, blockAlign)
  writeU16LE(file, bits)
  writeTag(file, 0x64, 0x61, 0x74, 0x61)  // data
  writeU32LE(file, dataBytes)
}

// ===================== 工具 =====================

fun safeRelease(rec: AudioRecord) {
  try {
    rec.release()
  } catch (e: Throwable) {
    // 释放失败就忽略
  }
}

fun closeFile(file: RandomAccessFile) {
  try {
    file.close()
  } catch (e: Throwable) {
    // 关闭失败就忽略
  }
}

fun safeDelete(path: String) {
  if (path == "") {
    return
  }
  try {
    val f = File(path)
    if (f.exists()) {
      f.delete()
    }
  } catch (e: Throwable) {
    // 删失败就算了
  }
}

fun tryCreateRecord(source: Int, rate: Int, bufBytes: Int): AudioRecord? {
  var rec: AudioRecord? = null
  try {
    // The constructor may throw, or may return a recorder that failed to initialize; the state
    // check below catches the latter and releases it.
    rec = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
  } catch (e: Throwable) {
    rec = null
  }
  if (rec != null && rec.getState() == AudioRecord.STATE_INITIALIZED) {
    return rec
  }
  if (rec != null) {
    safeRelease(rec)
  }
  return null
}

// 计算单块音量电平（0~100），带平滑
fun calcLevel(buf: ByteArray, bytes: Int, last: Number): Number {
  // An odd trailing byte is dropped (3201 bytes give 1600 samples); an empty block returns the
  // previous level.
  val samples = Math.floor(bytes / BYTES_PER_SAMPLE).toInt()
  if (samples <= 0) {
    return last
  }
  var sum: Number = 0
  for (si in 0 until samples) {
    val byteIndex = si * BYTES_PER_SAMPLE.toInt()
    val lo = buf[byteIndex].toInt() and 0xff
    var hi = buf[byteIndex + 1].toInt()
    if (hi < 0) {
      hi += 256
    }
    // Signed little-endian decode: bytes 0xFF 0xFF give 65535, which becomes -1 after subtracting
    // 0x10000.
    var sample = lo + (hi shl 8)
    if (sample >= 0x8000) {
      sample = sample - 0x10000
    }
    val v: Number = sample
    sum = sum + (v * v)
  }
  val rms = Math.sqrt(sum / samples)
  // Silence gives log10(0) = negative infinity, which the clamp below turns into -55 dB.
  var db = 20 * Math.log10(rms / 32768)
  if (db < -55) {
    db = -55
  }
  if (db > -5) {
    db = -5
  }
  // Maps -55..-5 dB to 0..1; rises take 60% of the gap and falls 25%. Example: RMS 3277 is about
  // -20 dB, norm 0.7; with last 30 the result is 0.3 + 0.4*0.6 = 0.54, returned as 54.
  val norm = (db + 55) / 50
  val prev = last / 100
  val target = if (norm > prev) {
    prev + ((norm - prev) * 0.60)
  } else {
    prev + ((norm - prev) * 0.25)
  }
  return Math.round(target * 100)
}

// 包级状态：FFT 查表只算一次
var fftReady = false
val BAND_COUNT: Int = 23 // 频谱条数
val FFT_N: Int = 512     // FFT 点数：16000Hz 下频率分辨率 31.25Hz
val FFT_BITS: Int = 9    // log2(512)
/**
 * These tables are shared package state; each calcBands call overwrites fftRe and fftIm.
 */
val fftRev = UTSArray<Number>() // 位反转索引
val fftCos = UTSArray<Number>() // 旋转因子 cos
val fftSin = UTSArray<Number>() // 旋转因子 sin
val fftRe = UTSArray<Number>() // 实部工作区
val fftIm = UTSArray<Number>() // 虚部工作区

// 初始化 FFT 查表：位反转索引 + 旋转因子，只算一次
fun initFft() {
  // The arrays are only ever pushed to, so the flag is what keeps them at N and N/2 entries.
  if (fftReady) {
    return
  }
  for (i in 0 until FFT_N) {
    var x = i
    var r = 0
    for (b in 0 until FFT_BITS) {
      // Builds the 9-bit reversal of i one bit at a time: 6 (000000110) gives 192 (011000000).
      r = r * 2 + x % 2
      x = Math.floor(x / 2).toInt()
    }
    fftRev.push(r)
    fftRe.push(0)
    fftIm.push(0)
  }
  // Only N/2 twiddles e^(-2πik/N) are needed, since the butterfly index j*step stays below N/2.
  for (k in 0 until FFT_N / 2) {
    fftCos.push(Math.cos((-2 * Math.PI * k) / FFT_N))
    fftSin.push(Math.sin((-2 * Math.PI * k) / FFT_N))
  }
  fftReady = true
}

// 计算一块音频的频谱（每根 0~100）
fun calcBands(buf: ByteArray, bytes: Int, last: UTSArray<Number>): UTSArray<Number> {
  initFft()
  // 取一块（最多 FFT_N 个样本），加汉宁窗后填进 FFT 实虚部
  var n = Math.floor(bytes / BYTES_PER_SAMPLE).toInt()
  if (n > FFT_N) {
    n = FFT_N
  }
  if (n < 0) {
    n = 0
  }
  for (i in 0 until FFT_N) {
    var s: Number = 0
    if (i < n) {
      val byteIndex = i * BYTES_PER_SAMPLE.toInt()
      val lo = buf[byteIndex].toInt() and 0xff
      var hi = buf[byteIndex + 1].toInt()
      if (hi < 0) {
        hi += 256
      }
      var sample = lo + (hi shl 8)
      if (sample >= 0x8000) {
        sample = sample - 0x10000
      }
      // 汉宁窗
      val w = 0.5 - 0.5 * Math.cos((2 * Math.PI * i) / (FFT_N - 1))
      s = (sample.toDouble() / 32768) * w
    }
    // 位反转写入
    val ri = fftRev[i].toInt()
    fftRe[ri] = s
    fftIm[ri] = 0
  }
  // 蝶形 FFT
  var size = 2
  // Radix-2 stages of size 2, 4, …, 512; step rescales the twiddle index so each stage uses
  // e^(-2πij/size).
  while (size <= FFT_N) {
    val halfSize = size / 2
    val step = FFT_N / size
    for (i in 0 until FFT_N step size) {
      for (j in 0 until halfSize) {
        val c = j * step
        val costw = fftCos[c]
        val sintw = fftSin[c]
        val ai = i + j
        val bi = i + j + halfSize
        val reo = fftRe[bi] * costw - fftIm[bi] * sintw
        val imo = fftRe[bi] * sintw + fftIm[bi] * costw
        fftRe[bi] = fftRe[ai] - reo
        fftIm[bi] = fftIm[ai] - imo
        fftRe[ai] = fftRe[ai] + reo
        fftIm[ai] = fftIm[ai] + imo
      }
    }
    size = size * 2
  }
  // Bin width, 31.25 Hz at 16000 Hz; it reads RecState.rate, which start sets.
  val hz = RecState.rate / FFT_N
  // 录音音量影响可视：按 0~6 线性乘一下
  val boost: Number = if (RecState.level > 6) 1 else RecState.level / 6
  val bars = UTSArray<Number>()
  for (bi in 0 until BAND_COUNT) {
    // 80Hz 起按对数间隔分段
    val f1 = 80 * Math.pow(87.5, bi.toDouble() / BAND_COUNT)
    val f2 = 80 * Math.pow(87.5, (bi + 1).toDouble() / BAND_COUNT)
    var lo = Math.round(f1 / hz).toInt()
    var hi = Math.round(f2 / hz).toInt()
    if (lo < 1) {
      lo = 1
    }
    if (hi <= lo) {
      hi = lo + 1
    }
    // Caps at bin N/2 so only the non-mirrored half of the spectrum is used.
    if (hi > FFT_N / 2) {
      hi = FFT_N / 2
    }
    var sum: Number = 0
    var cnt = 0
    for (k in lo until hi) {
      sum = sum + fftRe[k] * fftRe[k] + fftIm[k] * fftIm[k]
      cnt = cnt + 1
    }
    if (cnt <= 0) {
      cnt = 1
    }
    val rms = Math.sqrt(sum / cnt)
    // dB 转 0~1（-62~-8）
    var db = 20 * Math.log10(rms + 1e-7)
    if (db < -62) {
      db = -62
    }
    if (db > -8) {
      db = -8
    }
    var tgt = (((db + 62) / 54) * ((db + 62) / 54)) * boost
    // Missing previous bars count as 0; rises take 65% of the gap, falls 30%.
    val prev: Number = if (bi < last.length) {
      last[bi] / 100
    } else {
      0
    }
    tgt = if (tgt > prev) {
      prev + ((tgt - prev) * 0.65)
    } else {
      prev + ((tgt - prev) * 0.30)
    }
    bars.push(Math.round(Math.min(1, Math.max(0, tgt)) * 100))
  }
  return bars
}

// 全零频谱
fun zeroBands(): UTSArray<Number> {
  val arr = UTSArray<Number>()
  for (i in 0 until BAND_COUNT) {
    arr.push(0)
  }
  return arr
}

// 统一拼结果（单声道、16 位）
fun startResult(ok: Boolean, errMsg: String, filePath: String, rate: Number): WavRecStartResult {
  return WavRecStartResult(ok, errMsg, filePath, rate, 1, BITS)
}

fun stopResult(ok: Boolean, errMsg: String, filePath: String, durationMs: Number, bytes: Number, rate: Number): WavRecStopResult {
  return WavRecStopResult(ok, errMsg, filePath, durationMs, bytes, rate, 1, BITS)
}

// 异常/直接关掉时用：释放录音器、关闭文件，运行状态归回初始
fun resetState() {
  // Clears only recorder, thread, file, flag, level and bands; path, dataBytes and errMsg are
  // reset by the callers, and no file is deleted.
  RecState.record?.let { safeRelease(it) }
  RecState.record = null
  RecState.job = null
  RecState.file?.let {
    try {
      it.close()
    } catch (e: Throwable) {
      // 关闭失败就忽略
    }
  }
  RecState.file = null
  RecState.running = false
  RecState.level = 0
  RecState.bands = UTSArray<Number>()
}

// 依次试音源 6、1、0，直到录音器成功初始化为止
fun openRecord(rate: Number, bufBytes: Int): AudioRecord? {
  val r = rate.toInt()
  // Android source ids: voice recognition, then microphone, then default.
  var rec = tryCreateRecord(6, r, bufBytes)
  if (rec == null) {
    rec = tryCreateRecord(1, r, bufBytes)
  }
  if (rec == null) {
    rec = tryCreateRecord(0, r, bufBytes)
  }
  return rec
}

// ===================== start =====================

val start: (options: WavRecStartOptions?) -> WavRecStartResult = fun(options: WavRecStartOptions?): WavRecStartResult {
  // A second start is refused without touching the active session.
  if (RecState.running || RecState.record != null) {
    return startResult(false, "已经有一段录音在进行中", "", 0)
  }

  resetState()
  RecState.errMsg = ""
  RecState.dataBytes = 0
  RecState.level = 0
  RecState.bands = UTSArray<Number>()
  RecState.path = ""

  var rate: Number = DEFAULT_RATE
  var maxSeconds: Number = MAX_SECONDS_DEFAULT
  var dir: String = ""
  if (options != null) {
    val optRate = options.sampleRate
    if (optRate != null && optRate > 0) {
      rate = optRate
    }
    val optMax = options.maxSeconds
    if (optMax != null) {
      maxSeconds = optMax
    }
    val optDir = options.dir
    if (optDir != null && optDir != "") {
      dir = optDir
    } else {
      dir = ""
    }
  } else {
    dir = ""
  }

  // 兜底采样率：目标率不行就换备用率（默认率换 44100，其余换默认率），再不行就 0
  var minBytes = AudioRecord.getMinBufferSize(rate.toInt(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
  // getMinBufferSize returns a non-positive error code when the rate is unsupported.
  if (minBytes <= 0) {
    var backupRate: Number = DEFAULT_RATE
    if (rate == DEFAULT_RATE) {
      backupRate = 44100
    }
    minBytes = AudioRecord.getMinBufferSize(backupRate.toInt(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (minBytes > 0) {
      rate = backupRate
    } else {
      rate = 0
    }
  }
  if (rate <= 0 || minBytes <= 0) {
    resetState()
    return startResult(false, "这台设备不支持可用的录音采样率", "", 0)
  }

  // 读块大小约等于 0.1 秒
  var chunk = Math.round(rate / 10) * BYTES_PER_SAMPLE
  var bufBytes = minBytes
  if (bufBytes < chunk.toInt() * 2) {
    bufBytes = chunk.toInt() * 2
  }

  val rec = openRecord(rate, bufBytes)
  if (rec == null) {
    resetState()
    return startResult(false, "麦克风初始化失败，请检查是否给了录音权限", "", rate)
  }

  // 输出文件绝对路径
  if (dir == "") {
    try {
      val ctx = UTSAndroid.getAppContext()
      if (ctx != null) {
        dir = ctx.getCacheDir().getAbsolutePath()
      }
    } catch (e: Throwable) {
      // 拿不到目录，下面兜底
    }
  }
  if (dir == "") {
    // RecState holds nothing yet here, so releasing the recorder is all the cleanup needed.
    safeRelease(rec)
    return startResult(false, "找不到可写的录音目录", "", rate)
  }

  var filePath = ""
  val file: RandomAccessFile
  try {
    val f = File(dir, "asr_" + Date.now() + ".wav")
    filePath = f.absolutePath
    val rf = RandomAccessFile(f, "rw")
    rf.setLength(0L)
    // Writing the header first keeps the file a valid 44-byte WAV before any audio arrives.
    writeWavHeader(rf, 0, rate, 1, BITS) // 先写数据长度为 0 的头
    file = rf
  } catch (e: Throwable) {
    safeRelease(rec)
    return startResult(false, "创建录音文件失败", "", rate)
  }

  // 最大字节上限
  var maxBytes: Number = 0
  if (maxSeconds > 0) {
    // 60 s at 16000 Hz gives 60*16000*2 = 1,920,000 bytes; maxSeconds of 0 or less leaves the
    // limit at 0.
    maxBytes = Math.round(maxSeconds * rate * BYTES_PER_SAMPLE)
  }
  if (maxBytes > MAX_BYTES) {
    maxBytes = MAX_BYTES
  }

  // RecState is filled only after every fallible step succeeded, so earlier failures leave running
  // false.
  RecState.record = rec
  RecState.file = file
  RecState.path = filePath
  RecState.rate = rate
  RecState.chunk = chunk
  RecState.limitBytes = maxBytes
  RecState.running = true

  val job = RecThread()
  RecState.job = job
  try {
    job.start() // 线程启动失败就降级
  } catch (e: Throwable) {
    // 录音线程起不来，整盘归零，这段音文件也才 44 字节头，删掉
    RecState.running = false
    RecState.job = null
    RecState.record = null
    safeRelease(rec)
    closeFile(file)
    RecState.file = null
    safeDelete(filePath)
    return startResult(false, "录音线程启动失败", "", rate)
  }

  return startResult(true, "", filePath, rate)
}

// ===================== stop =====================

val stop: () -> WavRecStopResult = fun(): WavRecStopResult {
  val job = RecState.job
  // Either a live thread or the running flag counts as an active session.
  if (job == null && !RecState.running) {
    return stopResult(false, "当前没有在录音", "", 0, 0, RecState.rate)
  }
  // The flag is cleared before the join, and dataBytes and errMsg are read only after it, once the
  // thread has ended or 3 seconds have passed.
  RecState.running = false
  if (job != null) {
    try {
      job.join(3000)
    } catch (e: Throwable) {
      // join 失败就忽略
    }
  }
  RecState.job = null

  val path = RecState.path
  val bytes = RecState.dataBytes
  val rate = RecState.rate
  val err = RecState.errMsg
  RecState.path = ""
  RecState.dataBytes = 0
  RecState.level = 0
  RecState.bands = UTSArray<Number>()
  RecState.errMsg = ""

  // Both an error and an empty recording delete the file and return no path.
  if (err != "") {
    safeDelete(path)
    return stopResult(false, err, "", 0, 0, rate)
  }
  if (bytes <= 0) {
    // 一个字节的音频数据都没写进文件
    safeDelete(path)
    return stopResult(false, "没录到声音，再说一次", "", 0, 0, rate)
  }

  // 64000 bytes at 16000 Hz is 64000/32000 = 2 s, returned as 2000 ms.
  val durationMs = Math.round((bytes / (rate * BYTES_PER_SAMPLE)) * 1000)
  return stopResult(true, "", path, durationMs, bytes, rate)
}

// ===================== cancel / 无副作用查询 =====================

val cancel: () -> Unit = fun() {
  // Unlike stop, this reports nothing and always deletes the current file, even when idle.
  RecState.running = false
  val job = RecState.job
  if (job != null) {
    try {
      job.join(3000)
    } catch (e: Throwable) {
      // join 失败就忽略
    }
  }
  RecState.job = null
  val path = RecState.path
  RecState.path = ""
  RecState.dataBytes = 0
  RecState.level = 0
  RecState.bands = UTSArray<Number>()
  RecState.errMsg = ""
  safeDelete(path)
}

val isRecording: () -> Boolean = fun(): Boolean {
  return RecState.running
}

val getLevel: () -> Number = fun(): Number {
  if (!RecState.running) {
    return 0
  }
  return RecState.level
}

val getBands: () -> UTSArray<Number> = fun(): UTSArray<Number> {
  // Idle, or running before any spectrum is stored, yields 23 zero bars.
  if (!RecState.running || RecState.bands.length == 0) {
    return zeroBands()
  }
  return RecState.bands
}

val removeFile: (path: String) -> Unit = fun(path: String) {
  safeDelete(path)
}

// ===================== JS 调用入口 =====================

fun startByJs(options: WavRecStartOptionsJSONObject?): WavRecStartResult {
  return start(
    if (options != null) {
      // A null object becomes null options, so start falls back to its defaults.
      WavRecStartOptions(options.sampleRate, options.channels, options.maxSeconds, options.dir)
    } else {
      null
    }
  )
}

fun stopByJs(): WavRecStopResult {
  return stop()
}

fun cancelByJs() {
  cancel()
}

fun isRecordingByJs(): Boolean {
  return isRecording()
}

fun getLevelByJs(): Number {
  return getLevel()
}

fun getBandsByJs(): UTSArray<Number> {
  return getBands()
}

fun removeFileByJs(path: String) {
  removeFile(path)
}
