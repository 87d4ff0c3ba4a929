/*
 * Stand-in for the promise and callback types of the hybrid-app runtime's plugin API
 * (io.dcloud.uts), which no registry serves: UTSPromise backed by a kotlinx.coroutines Deferred,
 * UTSCallback for a JS function, and console.log, with only the members that the plugins call.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        val reject = { reason: Any? ->
            deferred.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString()))
            Unit
        }
        try {
            executor({ deferred.complete(it) }, reject)
        } catch (e: Throwable) {
            // executor 抛错即 reject
            reject(e)
        }
    }

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> {
            return UTSPromise { resolve, _ -> resolve(value) }
        }
    }
}

/** promise 落定时完成的 Deferred */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    return deferred
}

/** JS 侧传入的函数：invoke 把参数交给它，fnJS 缓存插件包好的 Kotlin 函数 */
open class UTSCallback(private val fn: (args: Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) {
        fn(args)
    }
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
