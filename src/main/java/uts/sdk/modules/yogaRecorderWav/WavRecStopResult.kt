/*
 * Bundles a success flag, an error message and a recording's file path, duration, byte size and
 * audio format into a UTS object, with every field marked non-null for JSON.
 */
package uts.sdk.modules.yogaRecorderWav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only ok has a default, so every other field must be given when constructing.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class WavRecStopResult (
    @JsonNotNull
    open var ok: Boolean = false,
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var filePath: String,
    @JsonNotNull
    open var durationMs: Number,
    @JsonNotNull
    open var bytes: Number,
    @JsonNotNull
    open var sampleRate: Number,
    @JsonNotNull
    open var channels: Number,
    @JsonNotNull
    open var bitsPerSample: Number
) : UTSObject()
