package app.random

import java.util.Random

/** Hands out one [Random] per thread. */
class RandomProvider : RandomSource() {
    @JvmField
    val randomHolder = RandomThreadLocal(0)

    /**
     * Each thread gets its own instance from the holder, so callers never share a Random across
     * threads.
     */
    override fun getRandom(): Random = randomHolder.get() as Random
}
