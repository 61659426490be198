// Stand-in for the Firebase core plugin's app registry and the void result of a call.
package core

import apps.AppInstance

class AppRegistry {
    /** Deletes every app. */
    fun reset() = instances.values.forEach { it.delete() }

    companion object {
        /** The apps by name. */
        val instances = HashMap<String, AppInstance>()
    }
}

class VoidResult {
    var succeeded = false
    var error: Throwable? = null

    fun success() {
        succeeded = true
    }

    fun error(e: Throwable) {
        error = e
    }
}
