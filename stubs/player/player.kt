// Stand-in for the media player: its output, video size and format, listeners and analytics.
package player

import analytics.AnalyticsCollector
import media.Format
import media.VideoSize

class PlayerEvent

class VideoSizeEvent(val size: VideoSize?)

class DecoderCounters

class DecoderEvaluation

class ListenerSet {
    val listeners = ArrayList<(Int, Any?) -> Unit>()

    fun sendEvent(id: Int, event: Any?) = listeners.forEach { it(id, event) }
}

class Player {
    val output = ArrayList<PlayerEvent?>()
    var videoSize: VideoSize? = null
    val listeners = ListenerSet()
    var videoFormat: Format? = null
    val analytics = AnalyticsCollector()
}
