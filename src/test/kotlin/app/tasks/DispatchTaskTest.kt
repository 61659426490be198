/*
 * Runs DispatchTask, built from a kind number, a payload and an argument, and checks the effect of
 * each kind on plain objects and Robolectric shadows. Before each test, the store registrations
 * and AppRegistry.instances are emptied. Both are shared statics, so without this, instances would
 * carry over from one test to the next. The Firestore kinds go through runOnWorker, which joins
 * the worker thread before any assertion. helpers.Logger.level and loader.Bootstrap.initialized
 * are also static, and each test that reads them sets them first.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.StreamState
import store.AppRequest
import store.FirestoreHandler.Companion.firestoreFor
import store.FirestoreHandler.Companion.registrations

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * Runs the task on the test thread, so its effects are complete when run returns.
     */
    private fun run(kind: Int, payload: Any?, argument: Any?) = DispatchTask(kind, payload, argument).run()

    /** Runs the task on a worker thread, as the program runs the Firestore kinds. */
    private fun runOnWorker(kind: Int, payload: Any?, argument: Any?) =
        Thread(DispatchTask(kind, payload, argument)).apply { start(); join() }

    @Before
    fun clearRegistries() {
        // Both maps are static and outlive a single test.
        registrations.clear()
        core.AppRegistry.instances.clear()
    }

    /**
     * Gives the entries for the tag as (priority, message) pairs in logging order.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun videoSizeReachesTheOwnersListener() {
        val sizes = ArrayList<media.VideoSize?>()
        // Kind 0 is expected to reach the owner's listener through the holder and pass the size on
        // unchanged.
        run(0, support.Holder(VideoListenerOwner { sizes.add(it) }), media.VideoSize(640, 480))
        assertEquals(listOf(media.VideoSize(640, 480)), sizes)
    }

    @Test
    fun playerEventsReachThePlayer() {
        val played = player.Player()
        val listener = PlayerListener(PlayerListener.Owner(played))
        val event = player.PlayerEvent()
        // Kind 1 is expected to append the event to the player's output.
        run(1, listener, event)
        assertEquals(listOf(event), played.output)

        val heard = ArrayList<Any?>()
        // The listener records the id and the player's video size at dispatch time. The expected
        // pair therefore shows the size is stored before listeners run, with 25 as the id passed.
        played.listeners.listeners.add { id, e -> heard.add(id to played.videoSize); heard.add((e as player.VideoSizeEvent).size) }
        run(2, listener, media.VideoSize(1, 2))
        assertEquals(listOf(25 to media.VideoSize(1, 2), media.VideoSize(1, 2)), heard)

        val reading = source.MediaPeriodId("reading")
        val playing = source.MediaPeriodId("playing")
        // The reading and playing periods differ, so the two analytics events below can be told
        // apart.
        played.analytics.queueTracker.readingPeriod = reading
        played.analytics.queueTracker.playingPeriod = playing
        val format = media.Format()
        // This constructor takes no kind. With a format and a decoder evaluation, it is expected
        // to store the format as the player's video format.
        DispatchTask(listener, format, player.DecoderEvaluation()).run()
        assertSame(format, played.videoFormat)
        val counters = player.DecoderCounters()
        // Kind 4 is expected to clear the video format and send two events. The first goes on the
        // reading period with 1017 and an EventAction of kind 15, and the second on the playing
        // period with 1020, carrying the counters.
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
        // At level 2 these headers are expected not to be logged.
        helpers.Logger.level = 2
        run(5, remote.StreamObserver(stream), headers)
        helpers.Logger.level = 1
        // This run carries only x-secret, which is filtered out, so it is expected to log nothing.
        run(5, remote.StreamObserver(stream), rpc.Headers().apply { put("x-secret", "s") })
        // The single entry keeps Date, lower-cased, and x-google-service, and drops x-secret. Map
        // order is not fixed, so both orders are accepted.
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
        // Closing a started stream, even with status 0, is expected to stop it and record Error
        // together with that status.
        run(6, remote.StreamObserver(stream), ok)
        assertFalse(stream.isStarted())
        assertEquals(StreamState.Error to ok, stream.state to stream.status)
        stream.start()
        // A non-zero status is expected to be logged as a warning that includes its description.
        run(6, remote.StreamObserver(stream), rpc.Status(14, "unavailable"))
        val notStarted = remote.WriteStream()
        // Closing a stream that never started is expected to throw IllegalStateException and leave
        // the stream Initial.
        assertThrows(IllegalStateException::class.java) { run(6, remote.StreamObserver(notStarted), ok) }
        assertEquals(StreamState.Initial, notStarted.state)
        // The priorities follow close order: debug, then the warning for status 14, then debug.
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
        // Kind 7 is expected to unregister the default network callback, and kind 8 the broadcast
        // receiver.
        run(7, monitor, callback)
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        run(8, monitor, receiver)
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver === receiver })
    }

    /**
     * Starts the write stream first, so the test can see whether the reachability kind restarts
     * it.
     */
    private fun controller(state: Int) = remote.RemoteController().apply {
        stateTracker.updateState(state)
        writeStream.start()
    }

    @Test
    fun reachabilityChangeRestartsTheStreams() {
        val restarted = controller(2)
        // From state 2, UNREACHABLE is expected to move the tracker to 1 and restart both streams
        // with zero backoff.
        run(9, restarted, remote.Reachability.UNREACHABLE)
        assertEquals(1, restarted.stateTracker.state)
        assertTrue(restarted.networkEnabled && restarted.writeStream.isStarted() && restarted.watchStream.isStarted())
        assertEquals(0L, restarted.writeStream.backoffMs + restarted.watchStream.backoffMs)
        // REACHABLE in state 2 and UNREACHABLE in state 3 are both expected to leave the state
        // unchanged.
        for ((state, reachability) in listOf(2 to remote.Reachability.REACHABLE, 3 to remote.Reachability.UNREACHABLE)) {
            val same = controller(state)
            run(9, same, reachability)
            assertEquals(state, same.stateTracker.state)
        }
        // With networkEnabled false, the change that restarted streams above is expected to leave
        // state 2 alone.
        val off = controller(2).apply { networkEnabled = false }
        run(9, off, remote.Reachability.UNREACHABLE)
        assertEquals(2, off.stateTracker.state)
    }

    @Test
    fun callableCompletesTheTask() {
        val source = TaskCompletionSource<Any?>()
        // The callable's value is expected as the task result.
        run(10, source, Callable { 42 })
        assertEquals(42, source.task.result)
        val failed = TaskCompletionSource<Any?>()
        // The run is expected to throw a RuntimeException, while the task itself fails with the
        // original IOException.
        assertThrows(RuntimeException::class.java) { run(10, failed, Callable { throw java.io.IOException("no") }) }
        assertTrue(failed.task.exception is java.io.IOException)
    }

    @Test
    fun runnersReleaseAndTimeAsWritten() {
        val permit = concurrency.SemaphorePermit(Semaphore(0))
        // Kind 11 must release the permit even when the runnable throws, leaving one permit
        // available.
        assertThrows(IllegalStateException::class.java) { run(11, Runnable { error("boom") }, permit) }
        assertEquals(1, permit.semaphore.availablePermits())

        val executor = concurrency.TimedExecutor()
        var seen = 0L
        // The runnable already sees a positive lastRunTime, so the time is recorded before the
        // runnable runs.
        run(12, executor, Runnable { seen = executor.lastRunTime })
        assertTrue(seen > 0)

        val gate = sync.Gate(Semaphore(0))
        run(13, gate, Runnable {})
        // After one normal run and one throwing run, the gate is expected to hold exactly one
        // permit.
        assertThrows(IllegalStateException::class.java) { run(13, gate, Runnable { error("boom") }) }
        assertEquals(1, gate.semaphore.availablePermits())
    }

    @Test
    fun geocodeResultsAreSentToDart() {
        val messenger = z4.b_2()
        val registrar = geocoding.Registrar(messenger)
        val callbacks = listeners.GeocodeCallbacks(geocoding.GeocoderHost(registrar))
        val sent = ArrayList<Any?>()
        val answered = ArrayList<Any?>()
        for (name in listOf("onError", "onGeocode")) {
            // Each handler records the channel name and the message, replies ok, and then records
            // what the reply adapter's callback received. This lets the test check both the
            // outgoing and the returning direction.
            messenger.setMessageHandler("dev.flutter.pigeon.geocoding_android.GeocodeListener.$name") { message, reply ->
                sent.add(name to message)
                reply.reply("ok")
                answered.add((reply as adapters.ReplyAdapter).callback.answers)
            }
        }
        val addresses = listOf(android.location.Address(java.util.Locale.US))
        run(14, callbacks, "no network")
        run(15, callbacks, addresses)
        // With ignoreCalls set, neither of the next two runs is expected to send anything.
        registrar.ignoreCalls = true
        run(14, callbacks, "ignored")
        run(15, callbacks, null)
        // Each message is [callbacks, value], where the value is the error text or the address
        // list.
        assertEquals(listOf("onError" to listOf(callbacks, "no network"), "onGeocode" to listOf(callbacks, addresses)), sent)
        assertEquals(listOf(listOf("ok"), listOf("ok")), answered)
    }

    @Test
    fun appRegistryIsReset() {
        val app = apps.AppInstance("a")
        core.AppRegistry.instances["a"] = app
        val done = TaskCompletionSource<Any?>()
        // Kind 16 is expected to delete every registered app, empty the registry and then complete
        // the source.
        run(16, core.AppRegistry(), done)
        assertTrue(app.deleted && done.task.isSuccessful && core.AppRegistry.instances.isEmpty())
        core.AppRegistry.instances["a"] = app
        val failed = TaskCompletionSource<Any?>()
        // Resetting again with the already deleted app is expected to fail the task with
        // IllegalStateException.
        run(16, core.AppRegistry(), failed)
        assertTrue(failed.task.exception is IllegalStateException)
    }

    @Test
    fun namedAppIsDeleted() {
        val app = apps.AppInstance("b")
        core.AppRegistry.instances["b"] = app
        val results = List(3) { TaskCompletionSource<Any?>() }
        run(17, "b", results[0])
        run(17, "b", results[1])
        // Deleting b twice is expected to succeed both times, while an unknown name fails.
        run(17, "none", results[2])
        assertTrue(app.deleted && results[0].task.isSuccessful && results[1].task.isSuccessful)
        assertTrue(results[2].task.exception is IllegalStateException)
    }

    @Test
    fun firestoreNetworkIsDisabledAndEnabled() {
        val request = AppRequest("net")
        val disabled = core.VoidResult()
        // Kind 18 disables the client's network and kind 24 re-enables it. Each reports success
        // through its VoidResult.
        runOnWorker(18, request, disabled)
        val client = firestoreFor(request).k.client!!
        assertFalse(client.networkEnabled)
        val enabled = core.VoidResult()
        runOnWorker(24, request, enabled)
        assertTrue(client.networkEnabled && disabled.succeeded && enabled.succeeded)
        // Once the client's queue is shut down, kind 18 is expected to report an error instead.
        client.queue.shutdown()
        val failed = core.VoidResult()
        runOnWorker(18, request, failed)
        assertTrue(!failed.succeeded && failed.error != null)
    }

    @Test
    fun clientOperationsRunOnItsQueue() {
        val request = AppRequest("ops")
        // ensureConfigured creates the client before the test reaches into its cache.
        val client = firestoreFor(request).k.apply { ensureConfigured() }.client!!
        client.cache["doc"] = 1
        val results = List(3) { core.VoidResult() }
        runOnWorker(19, request, results[0])
        runOnWorker(23, request, results[1])
        // Kinds 19 and 23 each succeed, and afterwards the cache is empty.
        assertTrue(results[0].succeeded && results[1].succeeded && client.cache.isEmpty())
        // A failed pending write is expected to make kind 19 report an ExecutionException.
        client.pendingWrites.add(Tasks.forException<Any>(java.io.IOException("write")))
        runOnWorker(19, request, results[2])
        assertTrue(results[2].error is java.util.concurrent.ExecutionException)
        // On a terminated client, kind 23 is expected to report IllegalStateException.
        client.terminated = true
        val terminated = core.VoidResult()
        runOnWorker(23, request, terminated)
        assertTrue(terminated.error is IllegalStateException)
    }

    @Test
    fun terminatedInstanceIsDropped() {
        val request = AppRequest("term")
        val firestore = firestoreFor(request)
        val done = core.VoidResult()
        // Kind 20 is expected to terminate the client and drop the instance from registrations.
        runOnWorker(20, request, done)
        assertTrue(done.succeeded && firestore.k.client!!.terminated && firestore !in registrations)
        // firestoreFor registers a new instance. Because its queue is shut down, termination fails
        // and the instance stays registered.
        val again = firestoreFor(request).apply { k.ensureConfigured(); k.client!!.queue.shutdown() }
        val failed = core.VoidResult()
        runOnWorker(20, request, failed)
        assertTrue(failed.error != null && again in registrations)
    }

    @Test
    fun everyInstanceIsTerminatedAndTheHandlerReset() {
        val handler = store.FirestoreHandler().apply { eventChannels["channel"] = 1 }
        val instances = listOf("x", "y").map { firestoreFor(AppRequest(it)) }
        val done = TaskCompletionSource<Any?>()
        // Kind 21 is expected to terminate every registered instance, clear both registrations and
        // the event channels, and then complete the source.
        runOnWorker(21, handler, done)
        assertTrue(done.task.isSuccessful && registrations.isEmpty() && handler.eventChannels.isEmpty())
        assertTrue(instances.all { it.k.client!!.terminated })
    }

    @Test
    fun loggingLevelIsSet() {
        val results = List(2) { core.VoidResult() }
        // true is expected to set level 1 and false level 2, with both calls succeeding.
        run(22, true, results[0])
        assertEquals(1, helpers.Logger.level)
        run(22, false, results[1])
        assertEquals(2, helpers.Logger.level)
        assertTrue(results.all { it.succeeded })
    }

    @Test
    fun hostJobsGetTheirInput() {
        val handler = platform.IntentHandler()
        val intent = Intent("open")
        // Kind 25 is expected to hand the intent to the handler.
        run(25, handler, intent)
        assertEquals(listOf(intent), handler.handled)

        val source = TaskCompletionSource<Any?>()
        run(26, platform.ResultSupplier { "value" }, source)
        val failed = TaskCompletionSource<Any?>()
        // Kind 26 completes the source with the supplier's value or, when the supplier throws,
        // with its exception.
        run(26, platform.ResultSupplier { throw java.io.IOException("no") }, failed)
        assertEquals("value", source.task.result)
        assertTrue(failed.task.exception is java.io.IOException)

        val latch = CountDownLatch(1)
        // Kind 27 is expected to count the latch down and leave the intent last in the service's
        // handled list.
        run(27, intent, latch)
        assertEquals(0L, latch.count)
        assertSame(intent, io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService.w.handled.last())
    }

    @Test
    fun loaderIsInitialisedBeforeTheSourceCompletes() {
        val source = TaskCompletionSource<Any?>()
        val handler = push.MessagingHandler()
        val seen = ArrayList<Boolean>()
        // The listener runs inline, so it records both flags at the moment the source completes.
        source.task.addOnCompleteListener({ it.run() }) {
            seen.add(loader.Bootstrap.initialized)
            seen.add(handler.initialized)
        }
        loader.Bootstrap.initialized = false
        run(28, source, handler)
        // When the source completes, Bootstrap is already initialised but the handler is not. The
        // handler is initialised afterwards, before the run returns.
        assertEquals(listOf(true, false), seen)
        assertTrue(handler.initialized)
    }

    @Test
    fun transitionEndsOnTheOperationsView() {
        val context = RuntimeEnvironment.getApplication()
        val container = FrameLayout(context)
        val child = View(context)
        container.addView(child)
        // startViewTransition keeps a removed child attached until the transition ends, which is
        // why the container is still its parent.
        container.startViewTransition(child)
        container.removeView(child)
        assertSame(container, child.parent)
        val operation = transitions.Operation(child)
        // Kind 99 is expected to end the transition on the container, detaching the child, and to
        // mark the operation completed.
        run(99, container, transitions.TransitionHandle(operation))
        assertNull(child.parent)
        assertTrue(operation.completed)
    }
}
