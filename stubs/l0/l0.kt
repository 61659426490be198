// Stand-in for the media library's streaming media source; it keeps each manifest processing it did.
package l0

class f_2 {
    @JvmField
    var Y = 0L

    /** Offset and refresh flag of each processing of the manifest. */
    val processed = ArrayList<Pair<Long, Boolean>>()

    fun B(refresh: Boolean) {
        processed.add(Y to refresh)
    }
}
