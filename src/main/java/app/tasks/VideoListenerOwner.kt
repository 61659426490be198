package app.tasks

import media.VideoSize

/** Owns the listener that gets the new video size. */
class VideoListenerOwner(@JvmField val listener: Listener) {
    /**
     * As a fun interface, it can be given as a lambda. The size passed may be null.
     */
    fun interface Listener {
        fun onVideoSizeChanged(size: VideoSize?)
    }
}
