// Stand-in for the Firebase plugin registry.
package registry

object PluginRegistry {
    val plugins = HashMap<String, Any>()
}
