package app.tasks

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Callable
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.StreamState

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private fun run(kind: Int, payload: Any?, argument: Any?) = DispatchTask(kind, payload, argument).run()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun videoSizeReachesTheOwnersListener() {
        val sizes = ArrayList<media.VideoSize?>()
        run(0, support.Holder(VideoListenerOwner { sizes.add(it) }), media.VideoSize(640, 480))
        assertEquals(listOf(media.VideoSize(640, 480)), sizes)
    }

    @Test
    fun playerEventsReachThePlayer() {
        val played = player.Player()
        val listener = PlayerListener(PlayerListener.Owner(played))
        val event = player.PlayerEvent()
        run(1, listener, event)
        assertEquals(listOf(event), played.output)

        val heard = ArrayList<Any?>()
        played.listeners.listeners.add { id, e -> heard.add(id to played.videoSize); heard.add((e as player.VideoSizeEvent).size) }
        run(2, listener, media.VideoSize(1, 2))
        assertEquals(listOf(25 to media.VideoSize(1, 2), media.VideoSize(1, 2)), heard)

        val reading = source.MediaPeriodId("reading")
        val playing = source.MediaPeriodId("playing")
        played.analytics.queueTracker.readingPeriod = reading
        played.analytics.queueTracker.playingPeriod = playing
        val format = media.Format()
        DispatchTask(listener, format, player.DecoderEvaluation()).run()
        assertSame(format, played.videoFormat)
        val counters = player.DecoderCounters()
        run(4, listener, counters)
        assertNull(played.videoFormat)
        val (first, second) = played.analytics.sent
        assertEquals(listOf(reading to 1017, playing to 1020), listOf(first, second).map { it.first.period to it.second })
        assertEquals(15, (first.third as analytics.EventAction).kind)
        assertSame(counters, (second.third as callbacks.EventCallback).counters)
    }

    @Test
    fun onlyLoggableHeadersAreLoggedInDebug() {
        val stream = remote.WatchStream()
        val headers = rpc.Headers().apply { put("Date", "today"); put("x-secret", "s"); put("x-google-service", "svc") }
        helpers.Logger.level = 2
        run(5, remote.StreamObserver(stream), headers)
        helpers.Logger.level = 1
        run(5, remote.StreamObserver(stream), rpc.Headers().apply { put("x-secret", "s") })
        run(5, remote.StreamObserver(stream), headers)
        val logged = logs("WatchStream").single()
        assertEquals(Log.DEBUG, logged.first)
        assertTrue(logged.second.endsWith("Stream received headers: {date=today, x-google-service=svc}") ||
            logged.second.endsWith("Stream received headers: {x-google-service=svc, date=today}"))
    }

    @Test
    fun serverCloseClosesAStartedStreamInError() {
        helpers.Logger.level = 1
        val stream = remote.WriteStream().apply { start() }
        val ok = rpc.Status(0)
        run(6, remote.StreamObserver(stream), ok)
        assertFalse(stream.isStarted())
        assertEquals(StreamState.Error to ok, stream.state to stream.status)
        stream.start()
        run(6, remote.StreamObserver(stream), rpc.Status(14, "unavailable"))
        val notStarted = remote.WriteStream()
        assertThrows(IllegalStateException::class.java) { run(6, remote.StreamObserver(notStarted), ok) }
        assertEquals(StreamState.Initial, notStarted.state)
        assertEquals(listOf(Log.DEBUG, Log.WARN, Log.DEBUG), logs("WriteStream").map { it.first })
        assertTrue(logs("WriteStream")[1].second.endsWith("closed with status: Status{code=14, description=unavailable}."))
    }

    @Test
    fun connectivityListenersAreUnregistered() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val monitor = platform.MessageChannel().apply { connectivityManager = manager; this.context = context }
        val callback = remote.NetworkMonitorCallback()
        manager.registerDefaultNetworkCallback(callback)
        val receiver = remote.NetworkChangeReceiver()
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED)
        run(7, monitor, callback)
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        run(8, monitor, receiver)
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver === receiver })
    }

    private fun controller(state: Int) = remote.RemoteController().apply {
        stateTracker.updateState(state)
        writeStream.start()
    }

    @Test
    fun reachabilityChangeRestartsTheStreams() {
        val restarted = controller(2)
        run(9, restarted, remote.Reachability.UNREACHABLE)
        assertEquals(1, restarted.stateTracker.state)
        assertTrue(restarted.networkEnabled && restarted.writeStream.isStarted() && restarted.watchStream.isStarted())
        assertEquals(0L, restarted.writeStream.backoffMs + restarted.watchStream.backoffMs)
        for ((state, reachability) in listOf(2 to remote.Reachability.REACHABLE, 3 to remote.Reachability.UNREACHABLE)) {
            val same = controller(state)
            run(9, same, reachability)
            assertEquals(state, same.stateTracker.state)
        }
        val off = controller(2).apply { networkEnabled = false }
        run(9, off, remote.Reachability.UNREACHABLE)
        assertEquals(2, off.stateTracker.state)
    }

    @Test
    fun callableCompletesTheTask() {
        val source = TaskCompletionSource<Any?>()
        run(10, source, Callable { 42 })
        assertEquals(42, source.task.result)
        val failed = TaskCompletionSource<Any?>()
        assertThrows(RuntimeException::class.java) { run(10, failed, Callable { throw java.io.IOException("no") }) }
        assertTrue(failed.task.exception is java.io.IOException)
    }

    @Test
    fun runnersReleaseAndTimeAsWritten() {
        val permit = concurrency.SemaphorePermit(Semaphore(0))
        assertThrows(IllegalStateException::class.java) { run(11, Runnable { error("boom") }, permit) }
        assertEquals(1, permit.semaphore.availablePermits())

        val executor = concurrency.TimedExecutor()
        var seen = 0L
        run(12, executor, Runnable { seen = executor.lastRunTime })
        assertTrue(seen > 0)

        val gate = sync.Gate(Semaphore(0))
        run(13, gate, Runnable {})
        assertThrows(IllegalStateException::class.java) { run(13, gate, Runnable { error("boom") }) }
        assertEquals(1, gate.semaphore.availablePermits())
    }
}
