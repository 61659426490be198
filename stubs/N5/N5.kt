// Stand-in for the flow library's safe collector: values must come from the collecting coroutine.
package N5

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class l_2(private val collector: M5.e<Any?>, private val context: CoroutineContext) : M5.e<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released" }
        check(coroutineContext == context) { "Flow invariant is violated: emission from another coroutine context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
