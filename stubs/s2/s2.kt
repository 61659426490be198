// Stand-in for the media library's parser exception.
package s2

class a_2(message: String) : RuntimeException(message) {
    companion object {
        @JvmStatic
        fun i(message: String, ok: Boolean) {
            if (!ok) throw a_2(message)
        }
    }
}
