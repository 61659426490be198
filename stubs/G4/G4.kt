// Stand-in for Flutter's result of an incoming method call, answered through the messenger's reply.
package G4

import H4.x_2
import z4.Reply

class i_2(private val reply: Reply, private val codec: x_2) : H4.p {
    override fun a(value: Any?) = reply.reply(codec.success(value))
    override fun b() = reply.reply(null)
    override fun c(code: String, message: String?, details: Any?) = reply.reply(codec.error(code, message, details))
}
