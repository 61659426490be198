// Stand-in for the Firestore client's remote store: its streams, state tracker and connectivity listeners.
package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

enum class StreamState { Initial, Open, Error }

enum class Reachability { REACHABLE, UNREACHABLE }

open class Stream {
    private var started = false
    var state = StreamState.Initial
    var status: rpc.Status? = null
    var backoffMs = 1000L

    fun isStarted() = started

    fun start() {
        started = true
        state = StreamState.Open
    }

    fun stop() {
        started = false
    }

    fun close(state: StreamState, status: rpc.Status) {
        stop()
        this.state = state
        this.status = status
    }

    /** Drops the backoff, so that the next start is immediate. */
    fun reset() {
        backoffMs = 0
    }
}

class WriteStream : Stream()

class WatchStream : Stream()

class StreamObserver(val stream: Stream)

object HeaderLogging {
    /** The lower-case names of the headers that may be logged. */
    val loggedHeaders = setOf("date", "x-google-backends", "x-google-service")
}

class NetworkMonitorCallback : ConnectivityManager.NetworkCallback()

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {}
}

/** States: 1 unknown, 2 online, 3 offline. */
class StateTracker {
    var state = 1

    fun updateState(state: Int) {
        this.state = state
    }
}

class RemoteController {
    val stateTracker = StateTracker()
    var networkEnabled = true
    val writeStream = WriteStream()
    val watchStream = WatchStream()

    fun stopStreams() {
        writeStream.stop()
        watchStream.stop()
    }

    fun startStreams() {
        networkEnabled = true
        writeStream.start()
        watchStream.start()
    }
}
