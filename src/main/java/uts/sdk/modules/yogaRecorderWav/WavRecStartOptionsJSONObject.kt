/*
 * Same optional start settings as WavRecStartOptions, in JSON object form, all null by default.
 */
package uts.sdk.modules.yogaRecorderWav

import io.dcloud.uts.UTSJSONObject

open class WavRecStartOptionsJSONObject : UTSJSONObject() {
	open var sampleRate: Number? = null
	open var channels: Number? = null
	open var maxSeconds: Number? = null
	open var dir: String? = null
}
