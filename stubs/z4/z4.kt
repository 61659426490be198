// Stand-in for the Flutter engine's binary messenger: one handler per channel name, messages as objects.
package z4

fun interface Reply {
    fun reply(message: Any?)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

open class b_2 {
    private val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the message to the channel's handler; with none the reply gets null. */
    fun send(channel: String, message: Any?, reply: Reply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
    }
}
