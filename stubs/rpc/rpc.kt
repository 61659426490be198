// Stand-in for the RPC library's request headers, header keys and call status.
package rpc

fun interface Marshaller {
    fun parse(bytes: ByteArray): Any?
}

object HeaderKeys {
    /** The characters allowed in a header name. */
    const val allowedChars = "-_.0123456789abcdefghijklmnopqrstuvwxyz"
}

class HeaderKey(name: String, @JvmField val marshaller: Marshaller) {
    @JvmField
    val name = name.lowercase()

    init {
        require(this.name.all { it in HeaderKeys.allowedChars }) { "Invalid character in header name $name" }
    }
}

/** Headers in the order they were put; values as ASCII bytes. */
class Headers {
    private val names = ArrayList<String>()
    private val values = ArrayList<ByteArray>()

    val size get() = names.size

    /**
     * Unlike gRPC, names ending in "-bin" get no binary handling here; every value is ASCII.
     */
    fun put(name: String, value: String) {
        names.add(HeaderKey(name, asciiMarshaller).name)
        values.add(value.toByteArray(Charsets.US_ASCII))
    }

    fun keyAt(index: Int): ByteArray = names[index].toByteArray(Charsets.US_ASCII)

    fun get(key: HeaderKey): Any? = names.lastIndexOf(key.name).takeIf { it >= 0 }?.let { key.marshaller.parse(values[it]) }

    companion object {
        @JvmField
        val asciiMarshaller = Marshaller { String(it, Charsets.US_ASCII) }
    }
}

/** A call's status: code 0 is OK. */
class Status(val code: Int, val description: String? = null) {
    fun isOk() = code == 0

    override fun toString() = "Status{code=$code, description=$description}"
}
