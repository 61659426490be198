// Stand-in for the Firebase Messaging handler and its store of pending messages.
package push

import android.content.Intent

class MessagingHandler {
    var initialized = false

    fun onInitialized() {
        initialized = true
    }

    companion object {
        val registry = HashMap<String, Any?>()
    }
}

object MessageStore {
    val pending = ArrayList<Intent>()
}
