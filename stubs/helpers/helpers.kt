// Stand-in for the Firestore client's logger and list helper.
package helpers

import android.util.Log
import core.VoidResult

object Lists {
    fun listOf(array: Array<Any?>): List<Any?> = array.asList()
}

/** Levels: 1 debug, 2 warnings only. */
object Logger {
    var level = 2

    fun isDebugEnabled() = level <= 1

    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level >= this.level) Log.println(if (level <= 1) Log.DEBUG else Log.WARN, tag, String.format(format, *args))
    }

    fun reportError(result: VoidResult, e: Exception) = result.error(e)
}
