package uts.sdk.modules.yogaRecorderWav

import io.dcloud.uts.UTSObject

/** 入参（App 侧对象） */
open class WavRecStartOptions(
	open var sampleRate: Number? = null,
	open var channels: Number? = null,
	open var maxSeconds: Number? = null,
	open var dir: String? = null
) : UTSObject()
