// Stand-in for the platform channel and host classes: a message channel (also the connectivity monitor
// that keeps its context and connectivity manager), the new-intent handler and a result supplier.
package platform

import android.content.Intent

class MessageChannel(
    val messenger: z4.b_2? = null,
    val name: String = "",
    val codec: Any? = null,
    val taskQueue: Any? = null
) {
    var connectivityManager: Any? = null
    var context: Any? = null

    /** Sends [message] on the channel; Dart's answer goes to [reply]. */
    fun send(message: Any?, reply: z4.Reply) = messenger!!.send(name, message, reply)
}

class IntentHandler {
    val handled = ArrayList<Intent?>()

    fun handle(intent: Intent?) {
        handled.add(intent)
    }
}

fun interface ResultSupplier {
    fun compute(): Any?
}
