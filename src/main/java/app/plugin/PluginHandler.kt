/*
 * PluginHandler bundles several unrelated behaviours in one class, and the constructor that builds
 * an instance fixes `kind` and the type of `target`. Each method casts `target` to the type it
 * needs, so a method only works on an instance built for it. The behaviours are: running or
 * forwarding a collector, parsing MP4-boxed WebVTT cue data into cues, saving image picker results
 * to shared preferences, and reporting profile installer results. It also routes permission
 * results to a fragment, answers ProcessText method calls, sends a request with an optional
 * encoded payload, and wires up a component graph from a `Context`.
 */
package app.plugin

import F.i_2

import H4.o_2
import H4.x_2

import M2.n_2

import M5.d_2

import N.t_2

import Q3.A_2

import T1.j_2
import T1.l_2

import T2.r_2

import U.M_2

import U1.e

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import com.dexterous.flutterlocalnotifications.g_2

import d1.m_2

import d5.Z_2

import e0.q_2

import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import l2.v_2

import m.r0_2

import m1.h_2

import u3.T_2
import u3.e0_2

import y4.f_2

/**
 * Each interface method relies on the state that one particular constructor sets up, so calling it
 * on an instance built another way fails at the first cast.
 */
class PluginHandler :
    o_2,
    d_2<Any?>,
    f.b_2<Any?>,
    g_2,
    K2.b_2,
    m_2,
    s1.c_2 {

    // Selects which of the merged behaviours this instance performs.
    @JvmField
    val kind: Int

    /**
     * The type stored here depends on the constructor: null, a `HashSet`, an `AtomicBoolean`, a
     * suspend block, a `q_2` buffer or a caller-supplied object. Every method casts it without
     * checking first.
     */
    @JvmField
    var target: Any? = null

    companion object {
        @Volatile
        @JvmField
        var instance: PluginHandler? = null

        /**
         * Compares character codes, so 35 (`'#'`) and 48 to 57 (the digits) give true, while 65
         * (`'A'`) gives false.
         */
        @JvmStatic
        fun isDtmfKey(ch: Int) = ch in '0'.code..'9'.code || ch == '#'.code || ch == '*'.code
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(delegate: t2.a_2) {
        this.kind = 7
        v_2.g(delegate)
        this.target = delegate
    }

    /**
     * Registers a handler on a channel and leaves `target` null. Kind 5 listens on
     * `"flutter/sensitivecontent"` with `f_2(this, 6)`, and every other kind listens on
     * `"flutter/mousecursor"` with `f_2(this, 4)`.
     */
    constructor(messenger: z4.b_2, kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> {
                val handler = f_2(this, 6)
                H4.q_2(messenger, "flutter/sensitivecontent", x_2.b).b(handler)
            }

            else -> {
                val handler = f_2(this, 4)
                H4.q_2(messenger, "flutter/mousecursor", x_2.b).b(handler)
            }
        }
    }

    /**
     * Kind 11 leaves `target` null. Kind 26 creates the `q_2` buffer that `d` needs. Every other
     * kind gets an empty `HashSet`.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {}
            26 -> target = q_2()
            else -> target = HashSet<Any?>()
        }
    }

    constructor(initial: Boolean) {
        this.kind = 10
        target = AtomicBoolean(initial)
    }

    constructor(block: suspend M5.e<Any?>.() -> Unit) {
        this.kind = 9
        target = block
    }

    constructor(pipeline: e0_2) {
        this.kind = 1
        target = pipeline
    }

    override fun f(value: n_2) {
        (target as l4.h_2).javaClass
    }

    /**
     * Kind 9 runs the stored block with a wrapper around `collector` built from the current
     * coroutine context. Every other kind treats `target` as an upstream `d_2` and hands it a
     * wrapped collector.
     */
    override suspend fun c(collector: M5.e<Any?>) {
        when (kind) {
            9 -> {
                val safeCollector = N5.l_2(collector, coroutineContext)
                try {
                    (target as suspend M5.e<Any?>.() -> Unit).invoke(safeCollector)
                } finally {
                    // This sits in `finally`, so the wrapper is released even when the block
                    // throws or is cancelled.
                    safeCollector.releaseIntercepted()
                }
            }

            else -> (target as d_2<Any?>).c(t_2(collector, 1))
        }
    }

    /**
     * Walks top-level boxes over `data` from `position` to `position + length`, reading a size and
     * a type for each. `vttc` boxes become one cue each, and other boxes are skipped. All cues
     * found are emitted as a single item.
     */
    override fun d(
        data: ByteArray, position: Int, length: Int,
        positions: d1.l_2, out: e0.f_2<d1.a_2>
    ) {
        val buffer = target as q_2
        buffer.K(data, position + length)
        buffer.M(position)
        val cues = ArrayList<d0.b_2>()
        while (buffer.a() > 0) {
            // Each top-level box needs an 8-byte header, and the check is passed the condition
            // that at least 8 bytes remain.
            s2.a_2.i("Incomplete Mp4Webvtt Top Level box header found.", buffer.a() >= 8)
            val boxSize = buffer.m()
            // 1987343459 is the 'vttc' box type
            if (buffer.m() == 1987343459) {
                // The size includes the 8-byte header, so a `vttc` box of size 40 leaves 32 bytes
                // for child boxes.
                var remaining = boxSize - 8
                var text: CharSequence? = null
                var builder: d0.a_2? = null
                while (remaining > 0) {
                    s2.a_2.i("Incomplete vtt cue box header found.", remaining >= 8)
                    val childSize = buffer.m()
                    val childType = buffer.m()
                    remaining -= 8
                    // For example, a child of size 20 has a 12-byte payload, which drops
                    // `remaining` from 32 to 12. Children of any type other than the two checked
                    // below have their payload read and then ignored.
                    val payloadLength = childSize - 8
                    val payload = String(buffer.a, buffer.b, payloadLength, StandardCharsets.UTF_8)
                    buffer.N(payloadLength)
                    remaining -= payloadLength
                    // 1937011815 is 'sttg' (cue settings), 1885436268 is 'payl' (cue text)
                    if (childType == 1937011815) {
                        val settings = m1.g_2()
                        h_2.e(payload, settings)
                        // If a box holds several settings or text children, the last one of each
                        // kind wins.
                        builder = settings.a()
                        continue
                    }
                    if (childType == 1885436268) {
                        text = h_2.f(null, payload.trim { it <= ' ' }, Collections.EMPTY_LIST)
                    }
                }
                // A cue box with no text child still produces a cue, with empty text.
                if (text == null) {
                    text = ""
                }
                val cue: d0.b_2
                // When settings were parsed, their builder takes the text and has `b` cleared.
                // Otherwise a fresh `m1.g_2` carries the text alone.
                if (builder != null) {
                    builder.a = text
                    builder.b = null
                    cue = builder.a()
                } else {
                    val info = m1.g_2()
                    info.c = text
                    cue = info.a().a()
                }
                cues.add(cue)
                continue
            }
            // Non-`vttc` boxes are skipped by their size minus the header already read, so a
            // size-16 box skips 8 more bytes.
            buffer.N(boxSize - 8)
        }
        // One item is emitted per call, even when `cues` is empty.
        out.accept(d1.a_2(-9223372036854775807L, -9223372036854775807L, cues))
    }

    override fun q(): Int = 2

    /**
     * `apply()` writes asynchronously, and `clear()` removes every key in this preference file,
     * not only the picker keys.
     */
    fun clearPickerPreferences(): Unit =
        (target as Activity)
            .getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE)
            .edit().clear().apply()

    /**
     * Only non-null arguments are written, so a null argument leaves any earlier value for that
     * key in place.
     */
    fun saveImagePickerResult(
        paths: ArrayList<String>?,
        errorCode: String?,
        errorMessage: String?
    ) {
        val prefs = (target as Activity)
            .getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE)
            .edit()

        // Paths are stored as a set, so duplicates collapse and order is lost: `["a", "a", "b"]`
        // is saved as `{"a", "b"}`.
        if (paths != null) prefs.putStringSet(
            "flutter_image_picker_image_path",
            HashSet(paths)
        )
        if (errorCode != null) prefs.putString("flutter_image_picker_error_code", errorCode)
        if (errorMessage != null) prefs.putString("flutter_image_picker_error_message", errorMessage)

        prefs.apply()
    }

    override fun n() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Turns the code into its constant name, or an empty string for an unlisted code. The three
     * failure codes are logged as errors with `result` as the throwable, and the rest at debug.
     * The code is always set on the receiver.
     */
    override fun g(code: Int, result: Serializable?) {
        val str = when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
            || code == ProfileInstaller.RESULT_IO_EXCEPTION
            || code == ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) Log.e("ProfileInstaller", str, result as Throwable?)
        else Log.d("ProfileInstaller", str)

        (target as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Turns the result map into parallel arrays. For example, `{CAMERA=true, MIC=false}` gives
     * `["CAMERA", "MIC"]` and `[PERMISSION_GRANTED, PERMISSION_DENIED]`, because the keys and
     * values of one map iterate in the same order.
     */
    override fun h(result: Any?) {
        val map = result as Map<String, Boolean>
        val grantedPermissions = map.keys.toTypedArray()
        val grantResults = IntArray(map.values.size) { i ->
            if (map.values.toList()[i]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }

        val fragmentManager = target as M_2
        // Takes the oldest pending request. It is removed from `E` even if its fragment is then
        // not found.
        val requestInfo = fragmentManager.E.pollFirst()
        if (requestInfo == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = requestInfo.a
        val existingFragment = fragmentManager.c.h(who)
        if (existingFragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        existingFragment.onRequestPermissionsResult(requestInfo.requestCode, grantedPermissions, grantResults)
    }

    /**
     * Kind 2 only casts `target`. Other kinds dispatch on the method name, but when
     * `processTextChannel.c` is null the call is dropped and `result` is never answered.
     */
    override fun onMethodCall(call: H4.n_2, result: H4.p) {
        when (kind) {
            2 -> {
                (target as T_2).javaClass
                return
            }

            else -> {
                val processTextChannel = target as C.c_2
                if (processTextChannel.c != null) {
                    when (call.a) {
                        "ProcessText.queryTextActions" -> try {
                            val res = (processTextChannel.c as K4.a_2).b()
                            (result as G4.i_2).a(res)
                        } catch (e: IllegalStateException) {
                            (result as G4.i_2).c("error", e.message, null)
                        }

                        "ProcessText.processTextAction" -> try {
                            // The arguments must be a list of text, action id and read-only flag,
                            // in that order.
                            val args = call.b as ArrayList<*>
                            val textToProcess = args[0] as String
                            val actionId = args[1] as String
                            val isReadOnly = args[2] as Boolean
                            (processTextChannel.c as K4.a_2).a(textToProcess, actionId, isReadOnly, result as G4.i_2)
                        } catch (e: IllegalStateException) {
                            (result as G4.i_2).c("error", e.message, null);
                        }

                        else -> (result as G4.i_2).b()
                    }
                }
                return
            }
        }
    }

    override fun p(granted: Boolean) {
        (target as H4.p).a(granted)
    }

    override fun s(): Unit =
        (target as H4.p).c(
            "permissionRequestInProgress",
            "Another permission request is already in progress",
            null
        )

    /**
     * Reads the flag and the value under the same lock so they come from one consistent state.
     * When the flag is unset, the fixed constant is stored instead.
     */
    fun syncTimestamp(): Unit {
        val receiver = target as l0.f_2
        val lock = D0.c_2.b
        val ts = synchronized(lock) {
            if (D0.c_2.c) D0.c_2.d else -9223372036854775807L
        }
        // `Y` is assigned before `B(true)`, so `B` sees the new value.
        receiver.Y = ts
        receiver.B(true)
    }

    /**
     * The path is `"/"` plus `j.d`. With a payload, `q` is set to true and the encoded payload is
     * appended after `?`. The send runs while holding `n.w`.
     */
    fun sendRequest(header: Z_2, payload: ByteArray?) {
        n5.b_2.c()
        try {
            var path = "/" + (target as g5.j_2).j.d
            if (payload != null) {
                (target as g5.j_2).q = true
                path = path + "?" + V2.e.e.c(payload)
            }
            synchronized((target as g5.j_2).n.w) {
                g5.i_2.j((target as g5.j_2).n, header, path)
            }
        } catch (failure: Throwable) {
            // If the follow-up access throws, that error is attached to the original failure as
            // suppressed, and the original failure is rethrown.
            try {
                n5.b_2.a.javaClass
            } catch (closeFailure: Throwable) {
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        n5.b_2.a.javaClass
    }

    /**
     * Needs a non-null `Context` in `target`, or it throws `IllegalStateException`. Fields are
     * filled in order because each factory takes earlier ones: `b` before `c` and `d`, `d` before
     * `e`, and `e` before the combined factories that go into `f`.
     */
    fun buildComponent(): j_2 {
        val context = this.target as Context? ?: throw IllegalStateException(
            Context::class.java.getCanonicalName() + " must be set"
        )
        val component = j_2();
        val defaultProvider =
            V1.a_2.a(l_2.a)
        component.a = defaultProvider;
        val contextFactory = R5.c_2(context);
        component.b = contextFactory;
        val contextDependency = e(
            component.b,
            0
        )
        component.c = V1.a_2.a(
            r_2(
                component.b,
                contextDependency,
                4,
                false
            )
        );
        val wrappedContext = f_2(
            component.b,
            16
        )
        component.d = wrappedContext;
        val secondDependency = e(
            component.b,
            1
        )
        component.e = V1.a_2.a(
            r_2(
                component.d,
                V1.a_2.a(
                    secondDependency
                ),
                9,
                false
            )
        );
        val fixedValue = T_2(
            15
        )
        val innerFactory = i_2(
            22,
            component.b,
            component.e,
            fixedValue,
            false
        )
        val combinedFactory = B3.j_2(
            component.a,
            component.c,
            innerFactory,
            component.e,
            component.e,
            5
        )
        val holder = r0_2()
        holder.a = component.b
        holder.b = component.c
        holder.c = component.e
        holder.d = innerFactory
        holder.e = component.a
        holder.f = component.e
        holder.u = component.e
        val aggregate = A_2(
            component.a,
            component.e,
            innerFactory,
            component.e,
            9
        )
        component.f = V1.a_2.a(
            i_2(
                14,
                combinedFactory,
                holder,
                aggregate,
                false
            )
        )
        return component
    }
}
