// Stand-in for the media library's text cue and its builder.
package d0

class b_2(val text: CharSequence?, val image: Any?, val settings: Map<String, Any>)

class a_2(private val settings: Map<String, Any>) {
    @JvmField
    var a: CharSequence? = null

    @JvmField
    var b: Any? = null

    fun a() = b_2(a, b, settings)
}
