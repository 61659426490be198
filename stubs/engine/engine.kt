// Stand-in for the Firestore client engine: its async queue and the client operations.
package engine

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class AsyncQueue {
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    /** Runs [task] on the queue's thread; after shutdown the task fails. */
    fun enqueue(task: Callable<Any?>): Task<Any?> = try {
        Tasks.call(executor, task)
    } catch (e: RejectedExecutionException) {
        Tasks.forException(e)
    }

    fun shutdown() = executor.shutdown()
}

class EngineClient {
    val queue = AsyncQueue()
    var terminated = false
    var networkEnabled = true
    val pendingWrites = ArrayList<Task<*>>()
    val cache = HashMap<String, Any?>()

    fun checkActive() = check(!terminated) { "The client has already been terminated" }
}

/** Operation 1 waits for the pending writes, 2 clears the local cache. */
class ClientTask(private val client: EngineClient, val kind: Int) : Callable<Any?> {
    override fun call(): Any? = if (kind == 1) Tasks.await(Tasks.whenAll(client.pendingWrites)) else client.cache.clear()
}
