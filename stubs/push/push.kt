// Stand-in for the Firebase Messaging handler.
package push

class MessagingHandler {
    var initialized = false

    fun onInitialized() {
        initialized = true
    }
}
