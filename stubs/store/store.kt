// Stand-in for the Firestore plugin's handler and the Firestore instances it keeps.
package store

import client.ClientProvider
import engine.EngineClient
import java.util.concurrent.Callable

class AppRequest(val appName: String)

/** [a] disables the network, [l] enables it, [j] terminates; each runs on the client's queue. */
class Firestore(val appName: String) {
    val k = ClientProvider()

    private fun run(action: (EngineClient) -> Unit): com.google.android.gms.tasks.Task<Any?> {
        k.ensureConfigured()
        val client = k.client!!
        return client.queue.enqueue(Callable { action(client) })
    }

    fun a() = run { it.networkEnabled = false }

    fun l() = run { it.networkEnabled = true }

    fun j() = run { it.terminated = true }.also { k.client!!.queue.shutdown() }
}

class FirestoreHandler {
    val eventChannels = HashMap<String, Any?>()

    fun reset() = eventChannels.clear()

    companion object {
        /** The Firestore instances made, with their app names. */
        val registrations = HashMap<Firestore, String>()

        fun firestoreFor(request: AppRequest): Firestore = synchronized(registrations) {
            registrations.keys.find { it.appName == request.appName }
                ?: Firestore(request.appName).also { registrations[it] = request.appName }
        }
    }
}
