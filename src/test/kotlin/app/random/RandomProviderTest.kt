/*
 * Checks that RandomProvider gives each thread one Random that repeats on that thread and differs
 * on another thread.
 */
package app.random

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class RandomProviderTest {
    @Test
    fun eachThreadKeepsItsOwnRandom() {
        val provider = RandomProvider()
        val here = provider.getRandom()
        assertSame(here, provider.getRandom())
        var there: Any? = null
        Thread { there = provider.getRandom() }.apply { start(); join() }
        assertNotSame(here, there)
    }
}
