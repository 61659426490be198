/*
 * Builds PluginHandler from a different first argument in each test under Robolectric and checks
 * only effects the test can see: channel replies, started activities, shared preferences, log
 * entries, receiver result codes and fields of the objects passed in. The channel tests share one
 * path. A z4.b_2 gets a handler, the call helper sends a two-element list of method and arguments,
 * and each reply is appended to replies, so the assertions compare whole reply lists in send
 * order. The WebVTT test builds its input from the local box helper. The D0.c_2 fields are static,
 * so the time-sync test sets both of them before each call that reads them.
 */
package app.plugin

import android.app.Activity
import android.content.BroadcastReceiver.PendingResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PluginHandlerTest {
    /**
     * Gets every reply the call helper receives. JUnit makes a new instance for each test method,
     * so the list starts empty in every test.
     */
    private val replies = ArrayList<Any?>()

    /**
     * Sends [method, args], the layout H4.x_2.decodeCall reads: index 0 is the name and index 1
     * the arguments. When the reply goes through G4.i_2, a success arrives as a one-element list
     * and an error as [code, message, details].
     */
    private fun z4.b_2.call(channel: String, method: String, args: Any? = null) =
        send(channel, listOf(method, args)) { replies.add(it) }

    /**
     * Gives the entries for the tag as (priority, message) pairs in logging order, so tests can
     * compare whole sequences.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun dtmfKeysAreDigitsHashAndStar() {
        // The ten digits plus hash and star are expected to pass. Letters, plus, space and slash
        // are expected to fail.
        assertTrue("0123456789#*".all { PluginHandler.isDtmfKey(it.code) })
        assertFalse("a+ /".any { PluginHandler.isDtmfKey(it.code) })
    }

    @Test
    fun channelCallsReachTheHandlerSetOnTheChannel() {
        val messenger = z4.b_2()
        val mouse = PluginHandler(messenger, 0)
        // No handler has been set yet, so this call is expected to add no reply.
        messenger.call("flutter/mousecursor", "activateSystemCursor")
        assertTrue(replies.isEmpty())
        // The handler answers with the method name joined to the argument. With argument 1 the
        // expected reply is the list holding activateSystemCursor1.
        mouse.target = H4.o_2 { call, result -> result.a(call.a + call.b) }
        messenger.call("flutter/mousecursor", "activateSystemCursor", 1)
        // With a null argument, call.a alone becomes the reply for the sensitive-content channel.
        PluginHandler(messenger, 5).target = H4.o_2 { call, result -> result.a(call.a) }
        messenger.call("flutter/sensitivecontent", "setContentSensitivity")
        // Only the two calls made after a handler was set appear, and they appear in send order.
        assertEquals(listOf(listOf("activateSystemCursor1"), listOf("setContentSensitivity")), replies)
    }

    @Test
    fun textProcessingAnswersItsActions() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val packages = shadowOf(activity.packageManager)
        // Registers the Upper and Lower activities, labelled To Upper and To Lower, for
        // ACTION_PROCESS_TEXT with text/plain. K4.a_2.query finds them through
        // queryIntentActivities and keys them by activity name.
        for (name in listOf("Upper", "Lower")) {
            val component = ComponentName(activity.packageName, name)
            packages.addOrUpdateActivity(ActivityInfo().apply {
                packageName = component.packageName; this.name = name; nonLocalizedLabel = "To $name"
            })
            packages.addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") })
        }
        val messenger = z4.b_2()
        val processText = K4.a_2(activity)
        // The channel's c starts null, and no reply is expected while it stays null.
        val channel = C.c_2(null)
        H4.q_2(messenger, "flutter/processtext", H4.x_2.b).b(PluginHandler(channel, 0))
        messenger.call("flutter/processtext", "ProcessText.queryTextActions")
        assertTrue(replies.isEmpty())

        // With the plugin attached, K4.a_2.b answers with a map from activity name to label. The
        // codec wraps that map in a one-element list.
        channel.c = processText
        messenger.call("flutter/processtext", "ProcessText.queryTextActions")
        assertEquals(listOf(mapOf("Upper" to "To Upper", "Lower" to "To Lower")), replies.removeAt(0))
        // The arguments are [text, action id, read-only]. K4.a_2.a stores the result under a new
        // request code and starts Upper for a result, so no reply exists yet.
        messenger.call("flutter/processtext", "ProcessText.processTextAction", arrayListOf("abc", "Upper", true))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("Upper", started.intent.component!!.className)
        assertEquals("abc", started.intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        assertTrue(replies.isEmpty())
        // RESULT_OK carrying ABC answers the pending request, which gives the reply [ABC].
        processText.onActivityResult(started.requestCode, Activity.RESULT_OK,
            Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "ABC"))
        // None is not a known action id. K4.a_2.a therefore replies with the not-found error and
        // starts nothing.
        messenger.call("flutter/processtext", "ProcessText.processTextAction", arrayListOf("abc", "None", false))
        // An unhandled method is expected to give a null reply, the third entry below.
        messenger.call("flutter/processtext", "ProcessText.other")
        // With no activity, query throws IllegalStateException. That exception is expected back as
        // an error reply with its message and null details.
        channel.c = K4.a_2(null)
        messenger.call("flutter/processtext", "ProcessText.queryTextActions")
        assertEquals(listOf(listOf("ABC"), listOf("error", "Text processing activity not found", null), null,
            listOf("error", "Text processing is not available", null)), replies)
    }

    /**
     * A context element other than the collector's own, used to emit from a foreign coroutine
     * context.
     */
    private object Other : AbstractCoroutineContextElement(Key) {
        object Key : CoroutineContext.Key<Other>
    }

    /**
     * startCoroutine runs the collection on this thread until the first suspension. The
     * continuation rethrows any failure, so an exception raised in the flow fails the test.
     */
    private fun collect(flow: PluginHandler): List<Any?> {
        val values = ArrayList<Any?>()
        suspend { flow.c(object : M5.e<Any?> { override suspend fun emit(value: Any?) { values.add(value) } }) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        return values
    }

    @Test
    fun flowsHandTheirValuesToTheCollector() {
        // Values are expected in emission order, both from the builder block and from the u3.e0_2
        // source.
        assertEquals(listOf(1, 2), collect(PluginHandler { emit(1); emit(2) }))
        assertEquals(listOf("a", "b"), collect(PluginHandler(u3.e0_2("a", "b"))))
        var failure: Throwable? = null
        // Emitting through the collector from a coroutine in the Other context must fail with
        // IllegalStateException and deliver nothing.
        val values = collect(PluginHandler {
            val collector = this
            suspend { collector.emit(3) }.startCoroutine(Continuation(Other) { failure = it.exceptionOrNull() })
        })
        assertTrue(values.isEmpty())
        assertTrue(failure is IllegalStateException)
    }

    /** An MP4 box: its size, its type, then its children. */
    private fun box(type: String, vararg children: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // The size field counts the 8 header bytes plus every child. So box("vttc") with no
        // children is 8 bytes, and a free box with a 4-byte body is 12. writeBytes writes one byte
        // per character of the type.
        DataOutputStream(out).apply { writeInt(8 + children.sumOf { it.size }); writeBytes(type); children.forEach(::write) }
        return out.toByteArray()
    }

    @Test
    fun webvttSampleBecomesCues() {
        // Holds three vttc boxes: one with settings and a payload, one with a payload only, and
        // one empty. A free box comes last.
        val sample = box("vttc", box("sttg", "line:10% align:start".toByteArray()), box("payl", " <b>Hi</b> &amp; bye\n".toByteArray())) +
            box("vttc", box("payl", "second".toByteArray())) + box("vttc") + box("free", ByteArray(4))
        val parser = PluginHandler(26)
        val out = ArrayList<d1.a_2>()
        // The two leading bytes are skipped through offset 2, so the parser must honour the offset
        // and not start at index 0.
        parser.d(byteArrayOf(9, 9) + sample, 2, sample.size, d1.l_2()) { out.add(it) }
        val cues = out.single().cues
        // Tags are stripped, &amp; becomes &, and the surrounding spaces and newline are trimmed.
        // The empty vttc gives an empty cue, and the free box gives none.
        assertEquals(listOf("Hi & bye", "second", ""), cues.map { it.text.toString() })
        // line:10% is expected as the fraction 0.1f.
        assertEquals(mapOf("line" to 0.1f, "align" to "start"), cues[0].settings)
        assertTrue(cues[1].settings.isEmpty())
        // Start and duration are both expected to be Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, out[0].startUs)
        assertEquals(-9223372036854775807L, out[0].durationUs)
        // Four bytes cannot hold a full 8-byte box header, so s2.a_2 is expected.
        assertThrows(s2.a_2::class.java) { parser.d(sample, 0, 4, d1.l_2()) { out.add(it) } }
    }

    @Test
    fun imagePickerResultIsStoredAndCleared() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val handler = PluginHandler(activity, 0)
        val prefs = activity.getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE)
        // The second save passes null paths and a null code. The expected preferences keep the
        // first save's paths and code and take only the new message.
        handler.saveImagePickerResult(arrayListOf("/a.jpg", "/b.jpg"), "denied", "no camera")
        handler.saveImagePickerResult(null, null, "later")
        assertEquals(setOf("/a.jpg", "/b.jpg"), prefs.getStringSet("flutter_image_picker_image_path", null))
        assertEquals("denied", prefs.getString("flutter_image_picker_error_code", null))
        assertEquals("later", prefs.getString("flutter_image_picker_error_message", null))
        // Clearing is expected to leave no keys at all.
        handler.clearPickerPreferences()
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun profileInstallerResultsAreLoggedAndSet() {
        val receiver = ProfileInstallReceiver()
        // setResultCode needs a pending result to act on. Passing true as the ordered flag keeps
        // the call from being reported as misuse.
        receiver.pendingResult = PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val handler = PluginHandler(receiver, 0)
        handler.n()
        handler.g(1, null)
        assertEquals(1, receiver.resultCode)
        val failure = IOException("disk")
        handler.g(7, failure)
        assertEquals(7, receiver.resultCode)
        // Three entries are expected in call order: two at debug level, then one at error level
        // for the failing call.
        assertEquals(listOf(Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED", Log.DEBUG to "RESULT_INSTALL_SUCCESS",
            Log.ERROR to "RESULT_IO_EXCEPTION"), logs("ProfileInstaller"))
        // The IOException itself must be attached to the error entry, not only its message.
        assertSame(failure, ShadowLog.getLogsForTag("ProfileInstaller")[2].throwable)
    }

    @Test
    fun permissionResultsGoToTheFragmentThatAsked() {
        val manager = U.M_2()
        val fragment = U.Fragment("f1")
        // E holds two entries: f1 with 7, whose fragment is active, and gone with 8, which names
        // no registered fragment.
        manager.c.active["f1"] = fragment
        manager.E.add(U.I_2("f1", 7))
        manager.E.add(U.I_2("gone", 8))
        val handler = PluginHandler(manager, 0)
        // Permissions keep the map's order, which is why linkedMapOf is used. true becomes 0 and
        // false becomes -1.
        handler.h(linkedMapOf("camera" to true, "mic" to false))
        val (code, permissions, grants) = fragment.permissionResult!!
        assertEquals(7, code)
        assertEquals(listOf("camera", "mic"), permissions.toList())
        assertEquals(listOf(0, -1), grants.toList())
        // Each later call uses up one more entry. The one naming gone and the one on the empty
        // queue are each expected to log a warning and deliver nothing.
        handler.h(mapOf("camera" to true))
        handler.h(mapOf("camera" to true))
        assertTrue(manager.E.isEmpty())
        assertEquals(2, logs("FragmentManager").count { it.first == Log.WARN })
    }

    @Test
    fun notificationPermissionRequestIsAnswered() {
        val answers = ArrayList<Any?>()
        val result = object : H4.p {
            override fun a(value: Any?) { answers.add(value) }
            override fun b() {}
            override fun c(code: String, message: String?, details: Any?) { answers.add(code) }
        }
        PluginHandler(result, 0).p(true)
        PluginHandler(result, 0).s()
        // The answers are expected in this order: the value true, then the error code
        // permissionRequestInProgress.
        assertEquals(listOf(true, "permissionRequestInProgress"), answers)
    }

    @Test
    fun mediaSourceGetsTheTimeSyncOffset() {
        val source = l0.f_2()
        // c false marks the offset as not initialised, so the first sync is expected to pass
        // Long.MIN_VALUE + 1. After d is set to 1234 and c to true, 1234 is expected.
        D0.c_2.c = false
        PluginHandler(source, 0).syncTimestamp()
        D0.c_2.d = 1234
        D0.c_2.c = true
        PluginHandler(source, 0).syncTimestamp()
        assertEquals(listOf(-9223372036854775807L to true, 1234L to true), source.processed)
    }

    @Test
    fun requestMakesTheStreamReady() {
        val headers = rpc.Headers().apply { put("x-id", "1") }
        val stream = g5.j_2(g5.MethodDescriptor("pkg.Service/Call"))
        // A null body leaves q false, and the path is the method name with a leading slash.
        PluginHandler(stream, 0).sendRequest(headers, null)
        assertFalse(stream.q)
        assertEquals("/pkg.Service/Call", stream.n.path)
        assertSame(headers, stream.n.headers)
        // A body sets q true and is expected to appear in the path after a question mark.
        PluginHandler(stream, 0).sendRequest(headers, byteArrayOf(1, 2, 3))
        assertTrue(stream.q)
        assertEquals("/pkg.Service/Call?AQID", stream.n.path)
        // A handler built from a plain object is expected to fail with ClassCastException when it
        // sends.
        assertThrows(ClassCastException::class.java) { PluginHandler(Any(), 0).sendRequest(headers, null) }
    }

    @Test
    fun componentProvidersAreWiredFromTheContext() {
        val context = RuntimeEnvironment.getApplication()
        val component = PluginHandler(context, 0).buildComponent()
        // The context itself is expected in component.b.
        assertSame(context, (component.b as R5.c_2).instance)
        val wrapped = component.c as V1.a_2
        // Wrapping an already wrapped provider again returns the same object.
        assertSame(wrapped, V1.a_2.a(wrapped))
        val transport = wrapped.inner as T2.r_2
        assertSame(component.b, transport.dependencies[0])
        // The direct dependency and the nested dependency are both the same component.b instance,
        // not two separate copies.
        assertSame(component.b, (transport.dependencies[1] as U1.e).dependencies[0])
        assertSame(T1.l_2.a, (component.a as V1.a_2).inner)
        assertSame(context, (component.d as y4.f_2).get())
        // Two gets return one object, so f is expected to keep its first value.
        assertSame(component.f!!.get(), component.f!!.get())
        // Building without a context is expected to fail with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { PluginHandler(null, 0).buildComponent() }
    }
}
