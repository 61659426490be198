// Stand-in for the time-sync client's static state: [b] the lock, [c] whether it is initialised, [d] the offset in ms.
package D0

object c_2 {
    @JvmField
    val b = Any()

    @JvmField
    var c = false

    @JvmField
    var d = 0L
}
