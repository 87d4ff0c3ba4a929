/*
 * Stand-in for the number support of the hybrid-app runtime's plugin API (io.dcloud.uts), which no
 * registry serves: JS arithmetic on Number (as double), Math, UTSNumber.from and Date.now, with
 * only the members that the plugins call.
 */
package io.dcloud.uts

import kotlin.math.pow

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

object UTSNumber {
    fun from(value: Number): Number = value.toDouble()
}

object Math {
    val PI: Number = kotlin.math.PI

    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())

    // JS 取整：.5 一律向上，-2.5 得 -2
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)

    fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())

    fun log10(x: Number): Number = kotlin.math.log10(x.toDouble())

    fun pow(x: Number, y: Number): Number = x.toDouble().pow(y.toDouble())

    fun sin(x: Number): Number = kotlin.math.sin(x.toDouble())

    fun cos(x: Number): Number = kotlin.math.cos(x.toDouble())

    fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())

    fun max(a: Number, b: Number): Number = kotlin.math.max(a.toDouble(), b.toDouble())
}

object Date {
    // 毫秒时间戳，整数
    fun now(): Number = System.currentTimeMillis()
}
