// Stand-in for the tracing library: c() starts a trace; [a] is its instance.
package n5

object b_2 {
    @JvmField
    val a = Any()

    var started = 0

    @JvmStatic
    fun c() {
        started++
    }
}
