/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only the
 * types and members that this module's plug-ins call, doing their real work.
 */
package io.dcloud.uts

typealias number = Number
typealias string = String

/** Marks a field that the runtime's JSON conversion never leaves null. */
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JS function handed in by the host; it takes any arguments. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

/** The JS array: a list with push and a numeric length. */
class UTSArray<E> : ArrayList<E>() {
    val length: number
        get() = size

    fun push(vararg items: E): number {
        addAll(items)
        return size
    }
}

object UTSNumber {
    fun from(value: Number): number = value
}

class Date {
    companion object {
        /** Milliseconds since the epoch, as JS Date.now(). */
        fun now(): number = System.currentTimeMillis()
    }
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

/** JS Number.prototype.toString(radix) for a whole number. */
fun Number.toString(radix: Int): String = java.lang.Long.toString(toLong(), radix)
