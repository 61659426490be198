package app.random

import java.util.Random

/** Base of the classes that hand out a [Random]. */
abstract class RandomSource {
    abstract fun getRandom(): Random
}

/** A thread-local whose initial value in each thread is a new [Random]; kind 0 is the only kind. */
class RandomThreadLocal(@JvmField val kind: Int) : ThreadLocal<Any?>() {
    /**
     * This runs once per thread, on that thread's first get().
     */
    override fun initialValue(): Any? = Random()
}
