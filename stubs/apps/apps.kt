// Stand-in for a Firebase app instance.
package apps

import core.AppRegistry

class AppInstance(val name: String) {
    var deleted = false

    /**
     * A second call throws here, unlike FirebaseApp, which returns silently.
     */
    fun delete() {
        check(!deleted) { "App $name was deleted" }
        deleted = true
    }

    companion object {
        fun getInstance(name: String?): AppInstance =
            AppRegistry.instances[name] ?: throw IllegalStateException("No app named $name")
    }
}
