// Stand-in for the media library's utilities: a parsable byte buffer and a consumer.
package e0

fun interface f_2<T> {
    fun accept(value: T)
}

/** A byte buffer read from position [b] up to a limit. */
class q_2 {
    @JvmField
    var a = ByteArray(0)

    @JvmField
    var b = 0
    private var limit = 0

    fun K(data: ByteArray, limit: Int) {
        a = data
        this.limit = limit
        b = 0
    }

    fun M(position: Int) {
        b = position
    }

    fun a(): Int = limit - b

    /** Reads a big-endian 32-bit int. */
    fun m(): Int {
        var value = 0
        repeat(4) { value = (value shl 8) or (a[b++].toInt() and 0xFF) }
        return value
    }

    fun N(count: Int) {
        b += count
    }
}
