// Stand-in for the Flutter loader.
package loader

object Bootstrap {
    var initialized = false

    fun initialize() {
        initialized = true
    }
}
