// Stand-in for the RPC library's client stream and its transport state.
package g5

/** A method: [d] its full name. */
class MethodDescriptor(@JvmField val d: String)

/** [w] the lock; the headers and path that the stream starts with. */
class TransportState {
    @JvmField
    val w = Any()
    var headers: d5.Z_2? = null
    var path: String? = null
}

/** [j] the method, [q] whether it sends by GET, [n] the transport state. */
class j_2(@JvmField val j: MethodDescriptor) {
    @JvmField
    var q = false

    @JvmField
    val n = TransportState()
}

object i_2 {
    /** Makes the stream ready to start with [headers] and [path]. */
    @JvmStatic
    fun j(state: TransportState, headers: d5.Z_2, path: String) {
        state.headers = headers
        state.path = path
    }
}
