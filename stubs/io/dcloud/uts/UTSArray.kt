/*
 * Stand-in for the value types of the hybrid-app runtime's plugin API (io.dcloud.uts), which no
 * registry serves: JS arrays, maps, objects and errors on top of the Java collections, with only
 * the members that the plugins call.
 */
package io.dcloud.uts

/** JS 数组：ArrayList 加 push / length / filter / concat */
open class UTSArray<E> : ArrayList<E>() {
    val length: Int
        get() = size

    fun push(item: E): Int {
        add(item)
        return size
    }

    fun filter(predicate: (E) -> Boolean): UTSArray<E> {
        val result = UTSArray<E>()
        for (item in this) {
            if (predicate(item)) {
                result.add(item)
            }
        }
        return result
    }

    fun concat(other: List<E>): UTSArray<E> {
        val result = UTSArray<E>()
        result.addAll(this)
        result.addAll(other)
        return result
    }
}

/** JS Map：按插入顺序，set 与 [] 即 MutableMap 的 set */
open class Map<K, V> : LinkedHashMap<K, V>()

open class UTSObject

open class UTSJSONObject

/** 序列化时字段不可为 null */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

/** JS 的数值相等：按 double 比较，0 与 0.0 相等 */
fun numberEquals(a: Number, b: Number): Boolean {
    return a.toDouble() == b.toDouble()
}

/** for...of 取值：数组给出其中各项 */
fun resolveUTSKeyIterator(array: UTSArray<*>): Iterable<Any?> {
    return array
}
