/*
 * Runs one deferred action per instance: the integer kind picks a branch in run, and payload and
 * argument are cast to whatever types that branch expects. Callers must pair each kind with
 * objects of the matching types, or run fails with a ClassCastException. The branches cover player
 * video events, stream header and close handling, network monitoring teardown, stream restarts,
 * semaphore-guarded runnables, geocoding replies over a message channel, and Firestore instance
 * lifecycle steps. Many branches report through a TaskCompletionSource or a VoidResult, so the
 * waiting caller sees either a result or the caught exception. Branches that call Tasks.await
 * block the running thread until the awaited task finishes, so they must not run on the main
 * thread.
 */
package app.tasks

import adapters.ReplyAdapter

import analytics.AnalyticsCollector
import analytics.EventAction

import android.content.Context
import android.content.Intent
import android.location.Geocoder.GeocodeListener
import android.net.ConnectivityManager
import android.view.ViewGroup

import apps.AppInstance

import callbacks.EventCallback

import checks.Preconditions

import client.ClientProvider

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import compat.EnumUtils

import concurrency.Permit
import concurrency.SemaphorePermit
import concurrency.TimedExecutor

import core.AppRegistry
import core.VoidResult

import engine.ClientTask
import engine.EngineClient

import geocoding.GeocoderHost

import helpers.Lists
import helpers.Logger

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import listeners.GeocodeCallbacks

import loader.Bootstrap

import media.Format
import media.VideoSize

import notify.Notifier

import pigeon.CallError

import platform.IntentHandler
import platform.MessageChannel
import platform.ResultSupplier

import player.DecoderCounters
import player.DecoderEvaluation
import player.PlayerEvent
import player.VideoSizeEvent

import push.MessagingHandler

import remote.HeaderLogging
import remote.NetworkChangeReceiver
import remote.NetworkMonitorCallback
import remote.Reachability
import remote.RemoteController
import remote.Stream
import remote.StreamObserver
import remote.StreamState

import reply.ReplyCallback

import rpc.HeaderKey
import rpc.Headers
import rpc.Status

import source.MediaPeriodId

import store.AppRequest
import store.FirestoreHandler

import sync.Gate

import transitions.TransitionHandle

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/** Runs one of several deferred actions, chosen by [kind]. */
class DispatchTask(@JvmField val kind: Int, @JvmField val payload: Any?,
    @JvmField val argument: Any?) : Runnable {

    /**
     * Fixes kind to 3, so run takes the branch that stores the format on the listener's player;
     * the listener becomes the payload, the format becomes the argument, and the evaluation is not
     * kept.
     */
    constructor(listener: PlayerListener?, format: Format?, evaluation: DecoderEvaluation?) :
        this(3, listener, format)

    /**
     * Waits for each registered instance's j() task and drops it from the registrations map, then
     * resets the handler and completes the task with null. The first exception stops the loop,
     * leaves the remaining entries in place, and fails the task instead.
     */
    private fun shutdownAllInstances() {
        val handler = payload as FirestoreHandler
        val processingTask = argument as TaskCompletionSource<Any?>
        try {
            val registrations = FirestoreHandler.registrations
            synchronized(registrations) {
                // The keys are copied into a new list before the loop, so removing entries from
                // the map inside the loop does not disturb the iteration.
                for (firestore in ArrayList(registrations.keys)) {
                    Tasks.await(firestore.j())
                    val current = FirestoreHandler.registrations
                    // This locks the same map object that the outer block already holds; JVM
                    // monitors are reentrant, so this does not deadlock.
                    synchronized(current) {
                        if (current[firestore] != null) {
                            current.remove(firestore)
                        }
                    }
                }
            }
            // Runs only after every registration has been awaited and removed, so the handler is
            // reset once nothing is left registered.
            handler.reset()
            processingTask.setResult(null)
        } catch (e: Exception) {
            processingTask.setException(e)
        }
    }

    /**
     * Any kind outside 0 to 28, including negative values, falls through to the final else branch,
     * which ends a view transition.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val holder = payload as support.Holder
                val size = argument as VideoSize?
                val owner = holder.target as VideoListenerOwner
                // The holder's target must be a VideoListenerOwner, and the size may be null; it
                // is passed to the owner's listener unchanged.
                owner.listener.onVideoSizeChanged(size)
            }

            1 -> {
                val listener = payload as PlayerListener
                Notifier.post(listener.owner.player.output, argument as PlayerEvent?)
            }

            2 -> {
                val listener = payload as PlayerListener
                val player = listener.owner.player
                val size = argument as VideoSize?
                player.videoSize = size
                val event = VideoSizeEvent(size)
                player.listeners.sendEvent(25, event)
            }

            3 -> {
                val listener = payload as PlayerListener
                val player = listener.owner.player
                // The player's format is replaced first, then analytics event 1017 is sent,
                // stamped with the collector's reading event time.
                player.videoFormat = argument as Format?
                val collector: AnalyticsCollector = player.analytics
                collector.sendEvent(collector.readingEventTime(), 1017, EventAction(15))
            }

            4 -> {
                val listener = payload as PlayerListener
                val counters = argument as DecoderCounters
                synchronized(counters) {}
                val owner = listener.owner
                val player = owner.player
                val collector: AnalyticsCollector = player.analytics
                // The event time is taken for the queue's playing period, and that period must be
                // a MediaPeriodId or the cast fails.
                val eventTime = collector.eventTimeFor(collector.queueTracker.playingPeriod as MediaPeriodId)
                collector.sendEvent(eventTime, 1020, EventCallback(eventTime, counters, 11))
                // The format is cleared only after event 1020 has been sent with these counters,
                // so the report is sent while the old format is still set.
                player.videoFormat = null
            }

            5 -> {
                val observer = payload as StreamObserver
                // All header collection sits inside this check, so no header work is done unless
                // debug logging is on.
                if (Logger.isDebugEnabled()) {
                    val receivedValues: MutableMap<String, String> =
                        HashMap()
                    val metadata = argument as Headers
                    val keys: Set<String>
                    if (metadata.size == 0) {
                        keys = Collections.emptySet()
                    } else {
                        val names = HashSet<String>(metadata.size)
                        for (i in 0 until metadata.size) {
                            // The Java String(byte[], int hibyte) constructor with hibyte 0 turns
                            // each byte into the char with the same low eight bits; for example,
                            // the bytes 61 62 become "ab".
                            names.add(java.lang.String(metadata.keyAt(i), 0).toString())
                        }
                        keys = Collections.unmodifiableSet(names)
                    }
                    for (headerKey in keys) {
                        // The lowercase name is used only to test membership in the logged set;
                        // the original name is still used for the lookup and as the map key.
                        if (HeaderLogging.loggedHeaders.contains(headerKey.lowercase(Locale.ENGLISH))) {
                            val keyMarshaller = Headers.asciiMarshaller
                            receivedValues[headerKey] =
                                metadata.get(HeaderKey(headerKey, keyMarshaller)) as String
                        }
                    }

                    // Nothing is logged when the metadata is empty or none of its names are in the
                    // logged set.
                    if (receivedValues.isNotEmpty()) {
                        val stream = observer.stream
                        logReceivedHeaders(stream, receivedValues)
                    }
                }
            }

            6 -> {
                val observer = payload as StreamObserver
                val status = argument as Status
                val isOk = status.isOk()
                val stream = observer.stream
                // An OK status logs at level 1 and any other status at level 2; the message
                // includes the stream's identity hash in hex.
                if (isOk) {
                    Logger.log(
                        1, stream.javaClass.simpleName,
                        "(%x) Stream closed.",
                        System.identityHashCode(stream)
                    )
                } else {
                    Logger.log(
                        2, stream.javaClass.simpleName,
                        "(%x) Stream closed with status: %s.",
                        System.identityHashCode(
                            stream
                        ), status
                    )
                }
                // The stream must already be started before it is closed here. The close always
                // uses the Error state, even when the status is OK.
                Preconditions.verify(
                    "Can't handle server close on non-started stream!",
                    stream.isStarted()
                )
                stream.close(StreamState.Error, status)
            }

            7 -> {
                val monitor = payload as MessageChannel
                val cm = monitor.connectivityManager as ConnectivityManager
                val networkChangeListener = argument
                // The argument must be the same callback object that was registered; Android's
                // ConnectivityManager throws IllegalArgumentException for a callback it does not
                // know.
                cm.unregisterNetworkCallback(
                    networkChangeListener as NetworkMonitorCallback
                )
            }

            8 -> {
                val monitor = payload as MessageChannel
                val context = monitor.context as Context
                val receiver = argument
                // Android's Context throws IllegalArgumentException if this receiver is not
                // currently registered.
                context.unregisterReceiver(
                    receiver as NetworkChangeReceiver
                )
            }

            9 -> {
                val controller = payload as RemoteController
                val reachability = argument as Reachability
                val isNetworkConnected =
                    reachability == Reachability.REACHABLE
                val tracker = controller.stateTracker
                // A restart happens only while networkEnabled is true. It is skipped for REACHABLE
                // when the tracker state matches 2 and for UNREACHABLE when it matches 3. For
                // example, REACHABLE with state 3 makes both clauses true and restarts, while
                // UNREACHABLE with state 3 makes the second clause false and does nothing.
                if ((!isNetworkConnected || !EnumUtils.isSame(tracker.state, 2)) &&
                    (reachability != Reachability.UNREACHABLE || !EnumUtils.isSame(tracker.state, 3)) &&
                    controller.networkEnabled
                ) {
                    Logger.log(
                        1,
                        "RemoteStore",
                        "Restarting streams for network reachability change."
                    )
                    // networkEnabled is cleared first and the streams are stopped before the
                    // tracker is set to 1. Both streams are reset before startStreams runs, so the
                    // new streams do not carry over the old state.
                    controller.networkEnabled = false
                    controller.stopStreams()
                    tracker.updateState(1)
                    controller.writeStream.reset()
                    controller.watchStream.reset()
                    controller.startStreams()
                }
            }

            10 -> {
                val completionSource =
                    payload as TaskCompletionSource<Any?>
                val task = argument as Callable<*>
                try {
                    // On failure, the exception is first stored on the completion source, so
                    // waiters see it. It is then rethrown wrapped in a RuntimeException, which
                    // escapes run.
                    completionSource.setResult(task.call())
                } catch (e: Exception) {
                    completionSource.setException(e)
                    throw RuntimeException(e)
                }
            }

            11 -> {
                val runnable = payload as Runnable
                val permit = argument as Permit
                try {
                    runnable.run()
                } finally {
                    (permit as SemaphorePermit).semaphore.release()
                }
            }

            12 -> {
                val executor = payload as TimedExecutor
                // The timestamp is taken in epoch milliseconds before the runnable starts, so
                // lastRunTime records when the run began, not when it ended.
                executor.lastRunTime = Date().time
                (argument as Runnable).run()
            }

            13 -> {
                val gate = payload as Gate
                (argument as Runnable).run()
                // The gate's semaphore is released after the runnable returns.
                gate.semaphore.release()
            }

            14 -> {
                val callbacks = payload as GeocodeCallbacks
                val host: GeocoderHost = callbacks.host
                val listener: GeocodeListener = GeocodeListeners.listenerFor(callbacks)
                val replyCallback = ReplyCallback(22)
                // When the registrar ignores calls, no message is sent; a CallError is built
                // instead and passed to n.
                if (host.registrar().ignoreCalls) {
                    android.support.v4.media.session.a_2.n(
                        CallError(
                            "ignore-calls-error",
                            "Calls to Dart are being ignored.",
                            ""
                        )
                    )
                } else {
                    val registrar = host.registrar()
                    val codec = host.registrar().codec()
                    // A new channel is built on the registrar's messenger and codec for each
                    // error. The message is a two-item list of the listener and the error string,
                    // and replies go to the reply callback through an adapter tagged 10.
                    MessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.geocoding_android.GeocodeListener.onError",
                        codec,
                        null
                    ).send(
                        Lists.listOf(
                            arrayOf<Any?>(
                                listener,
                                argument as String?
                            )
                        ),
                        ReplyAdapter(replyCallback, 10)
                    )
                }
            }

            15 -> {
                val callbacks = payload as GeocodeCallbacks
                val host: GeocoderHost = callbacks.host
                val listener: GeocodeListener = GeocodeListeners.listenerFor(callbacks)
                val replyCallback = ReplyCallback(22)
                val addresses = argument as List<*>?
                if (host.registrar().ignoreCalls) {
                    android.support.v4.media.session.a_2.n(
                        CallError(
                            "ignore-calls-error",
                            "Calls to Dart are being ignored.",
                            ""
                        )
                    )
                } else {
                    val registrar = host.registrar()
                    val codec = host.registrar().codec()
                    // The two-item list pairs the listener with the address list, which may be
                    // null; the reply adapter here is tagged 11 instead of 10.
                    MessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.geocoding_android.GeocodeListener.onGeocode",
                        codec,
                        null
                    ).send(
                        Lists.listOf(
                            arrayOf<Any?>(
                                listener,
                                addresses
                            )
                        ),
                        ReplyAdapter(replyCallback, 11)
                    )
                }
            }

            16 -> {
                val processingTask =
                    argument as TaskCompletionSource<Any?>
                val registry =
                    payload as AppRegistry
                try {
                    // The registry is reset before the static instance map is cleared. If the
                    // reset throws, the map is left as it was and the task fails.
                    registry.reset()
                    AppRegistry.instances.clear()
                    processingTask.setResult(null)
                } catch (e: Exception) {
                    processingTask.setException(e)
                }
            }

            17 -> {
                val name = payload as String?
                val processingTask =
                    argument as TaskCompletionSource<Any?>
                try {
                    // An exception from getInstance fails the task. Only an IllegalStateException
                    // thrown by delete is swallowed, and the task still completes with null in
                    // that case.
                    val instance = AppInstance.getInstance(name)
                    try {
                        instance.delete()
                    } catch (alreadyShutdown: IllegalStateException) {
                    }
                    processingTask.setResult(null)
                } catch (e: Exception) {
                    processingTask.setException(e)
                }
            }

            18 -> {
                val request = payload as AppRequest
                val processingTask = argument as VoidResult
                try {
                    // Blocks until the awaited task finishes; success is reported only after that,
                    // and any failure, including an interrupted wait, goes to Logger.reportError.
                    Tasks.await(
                        FirestoreHandler.firestoreFor(request).a()
                    )
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            19 -> {
                val request = payload as AppRequest
                val processingTask = argument as VoidResult
                try {
                    val provider: ClientProvider =
                        FirestoreHandler.firestoreFor(request).k
                    // Configuring, checking the client and enqueuing happen under the provider's
                    // lock, but the enqueued task is awaited outside it, so the lock is not held
                    // during the blocking wait.
                    val task = synchronized(provider) {
                        provider.ensureConfigured()
                        val client = provider.client as EngineClient
                        client.checkActive()
                        // This branch enqueues ClientTask code 1; the otherwise identical branch
                        // for kind 23 enqueues code 2.
                        val clientTask = ClientTask(client, 1)
                        client.queue.enqueue(clientTask)
                    }
                    Tasks.await(task)
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            20 -> {
                val request = payload as AppRequest
                val processingTask = argument as VoidResult
                try {
                    val firestore = FirestoreHandler.firestoreFor(request)
                    // The instance's j() task is awaited first, and the instance is removed from
                    // the registrations map only after that wait succeeds.
                    Tasks.await(firestore.j())
                    val registrations = FirestoreHandler.registrations
                    synchronized(registrations) {
                        // The removal is guarded by the map's own lock, the same lock the shutdown
                        // helper takes, so both never modify the map at the same time.
                        if (registrations[firestore] != null) {
                            registrations.remove(firestore)
                        }
                    }
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            21 -> {
                shutdownAllInstances()
            }

            22 -> {
                // The payload must be a non-null Boolean: true sets the logger level to 1 and
                // false sets it to 2.
                val enabled = payload as Boolean
                val processingTask = argument as VoidResult
                try {
                    if (enabled) {
                        Logger.level =
                            1
                    } else {
                        Logger.level =
                            2
                    }
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            23 -> {
                val request = payload as AppRequest
                val processingTask = argument as VoidResult
                try {
                    val provider: ClientProvider =
                        FirestoreHandler.firestoreFor(request).k
                    val task = synchronized(provider) {
                        provider.ensureConfigured()
                        val client = provider.client as EngineClient
                        client.checkActive()
                        val clientTask = ClientTask(client, 2)
                        client.queue.enqueue(clientTask)
                    }
                    Tasks.await(task)
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            24 -> {
                val request = payload as AppRequest
                val processingTask = argument as VoidResult
                try {
                    // The task from l() is awaited with the same blocking and error reporting as
                    // the other request branches.
                    Tasks.await(FirestoreHandler.firestoreFor(request).l())
                    processingTask.success()
                } catch (e: Exception) {
                    Logger.reportError(processingTask, e)
                }
            }

            25 -> {
                val handler = payload as IntentHandler
                val intent = argument as Intent?
                handler.handle(intent)
            }

            26 -> {
                val processingTask =
                    argument as TaskCompletionSource<Any?>
                val supplier = payload as ResultSupplier
                try {
                    // Unlike kind 10, a failure here is only stored on the task and is not
                    // rethrown, so run returns normally.
                    processingTask.setResult(
                        supplier.compute()
                    )
                } catch (e: Exception) {
                    processingTask.setException(e)
                }
            }

            27 -> {
                val intent = payload as Intent?
                val latch = argument as CountDownLatch?
                FlutterFirebaseMessagingBackgroundService.w.G(
                    intent,
                    latch
                )
            }

            28 -> {
                // Initialization finishes before the source is completed, so anything waiting on
                // the source sees it complete only after initialize has returned; onInitialized
                // runs after that.
                Bootstrap.initialize()
                val source = payload as TaskCompletionSource<Any?>
                source.setResult(null)
                val handler = argument as MessagingHandler
                handler.onInitialized()
            }

            else -> {
                val container = payload as ViewGroup
                val transition = argument as TransitionHandle
                // Ends the view transition of the operation's view, then completes the operation.
                val operation = transition.operation
                // The operation is completed only after its view's transition has been ended on
                // the container.
                container.endViewTransition(operation.view)
                operation.complete()
            }
        }
    }

    /**
     * Logs at level 1 with the stream's class name, its identity hash in hex and the map of header
     * names to values that matched the logged set.
     */
    private fun logReceivedHeaders(stream: Stream, receivedValues: Map<String, String>) {
        Logger.log(
            1, stream.javaClass.simpleName,
            "(%x) Stream received headers: %s",
            System.identityHashCode(
                stream
            ), receivedValues
        )
    }
}
