// Stand-in for the media library's video size and format.
package media

data class VideoSize(val width: Int, val height: Int)

class Format
