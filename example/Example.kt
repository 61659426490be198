// Example: a few of the app's jobs on input made here; this main does the host's part.
package example

import app.plugin.PluginHandler
import app.tasks.DispatchTask
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.Callable

/** An MP4 box: its size, its type, then its body. */
private fun box(type: String, body: ByteArray = ByteArray(0)): ByteArray {
    val out = ByteArrayOutputStream()
    // The size field counts the 8-byte header too, so an empty body gives 8. writeBytes keeps only
    // the low byte of each char, so the type must be four ASCII characters.
    DataOutputStream(out).apply { writeInt(8 + body.size); writeBytes(type); write(body) }
    return out.toByteArray()
}

fun main() {
    val sample = box("vttc", box("sttg", "position:25% align:end".toByteArray()) +
        box("payl", "Hello &amp; <i>welcome</i>".toByteArray())) + box("vttc", box("payl", "Second cue".toByteArray()))
    // Offset 0 and length sample.size make the whole array one sample. Each vttc box gives one
    // cue.
    PluginHandler(26).d(sample, 0, sample.size, d1.l_2()) { parsed ->
        for (cue in parsed.cues) println("cue: \"${cue.text}\" ${cue.settings}")
    }

    val source = TaskCompletionSource<Any?>()
    // Kind 10 runs the Callable and sets its value on the source, so the result is already 42 when
    // it is read.
    DispatchTask(10, source, Callable { 6 * 7 }).run()
    println("task value: ${source.task.result}")

    // Only digits, '#' and '*' are keys, so 'a' gives false.
    println("DTMF keys in \"12#a*\": " + "12#a*".map { "$it=${PluginHandler.isDtmfKey(it.code)}" })
}
