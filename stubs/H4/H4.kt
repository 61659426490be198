// Stand-in for Flutter's method channel API: method calls, results, the method codec and the channel.
package H4

import z4.MessageHandler

/** A method call: [a] the method name, [b] its arguments. */
class n_2(@JvmField val a: String, @JvmField val b: Any?)

/** The result of a method call. */
interface p {
    fun a(value: Any?)
    fun b()
    fun c(code: String, message: String?, details: Any?)
}

fun interface o_2 {
    fun onMethodCall(call: n_2, result: p)
}

/** Method codec: a call travels as [method, arguments]; a success as [value], an error as [code, message, details]. */
class x_2 {
    fun decodeCall(message: Any?): n_2 = (message as List<*>).let { n_2(it[0] as String, it[1]) }
    fun success(value: Any?): Any = listOf(value)
    fun error(code: String, message: String?, details: Any?): Any = listOf(code, message, details)

    companion object {
        @JvmField
        val b = x_2()
    }
}

/** A method channel on [messenger]. */
class q_2(private val messenger: z4.b_2, private val name: String, private val codec: x_2) {
    /** Sets [handler] as the channel's handler on the messenger. */
    fun b(handler: o_2?) = messenger.setMessageHandler(name, handler?.let {
        MessageHandler { message, reply -> it.onMethodCall(codec.decodeCall(message), G4.i_2(reply, codec)) }
    })
}
