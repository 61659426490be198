// Stand-in for the Firebase Messaging background isolate: [w] its runner.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField
        var w = BackgroundRunner()
    }
}

class BackgroundRunner {
    /** The messages handed to the background handler. */
    val handled = ArrayList<Intent?>()

    fun G(intent: Intent?, latch: CountDownLatch?) {
        handled.add(intent)
        latch?.countDown()
    }
}
