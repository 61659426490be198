// Stand-in for the media library's subtitle parser interface and its output.
package d1

/** Cues with their timing. */
class a_2(val startUs: Long, val durationUs: Long, val cues: List<d0.b_2>)

/** Output options of a parse. */
class l_2

interface m_2 {
    fun d(data: ByteArray, position: Int, length: Int, positions: l_2, out: e0.f_2<a_2>)
    fun q(): Int
}
