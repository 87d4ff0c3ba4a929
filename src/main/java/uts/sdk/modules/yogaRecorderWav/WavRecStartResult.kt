/*
 * Typed result of starting a WAV recording. Every field is marked JsonNotNull so it is always
 * serialized, and only ok has a default, false.
 */
package uts.sdk.modules.yogaRecorderWav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 返回值对象（强类型） */
open class WavRecStartResult(
	ok: Boolean = false,
	errMsg: String,
	filePath: String,
	sampleRate: Number,
	channels: Number,
	bitsPerSample: Number
) : UTSObject() {

	@JsonNotNull
	open var ok: Boolean = ok
	@JsonNotNull
	open var errMsg: String = errMsg
	@JsonNotNull
	open var filePath: String = filePath
	@JsonNotNull
	open var sampleRate: Number = sampleRate
	@JsonNotNull
	open var channels: Number = channels
	@JsonNotNull
	open var bitsPerSample: Number = bitsPerSample
}
