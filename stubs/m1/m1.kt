// Stand-in for the media library's WebVTT cue parser and cue info builder.
package m1

/** Cue settings, read by [h_2.e], and [c] the text. */
class g_2 {
    val settings = LinkedHashMap<String, Any>()

    @JvmField
    var c: CharSequence? = null

    fun a() = d0.a_2(settings).also { it.a = c }
}

object h_2 {
    /** Separates the settings of a cue. */
    @JvmField
    val a = Regex("\\s+")

    /** Reads "line:", "position:" and "size:" (a percentage as a fraction) and "align:" into [info]. */
    @JvmStatic
    fun e(settings: String, info: g_2) {
        for (setting in settings.trim().split(a)) {
            val name = setting.substringBefore(':')
            val value = setting.substringAfter(':', "").substringBefore(',')
            when (name) {
                "line", "position", "size" -> info.settings[name] =
                    if (value.endsWith("%")) value.dropLast(1).toFloat() / 100 else value.toFloat()
                "align" -> info.settings[name] = value
            }
        }
    }

    /** Cue text as plain text: tags dropped, entities decoded. */
    @JvmStatic
    fun f(id: String?, markup: String, styles: List<*>): CharSequence =
        markup.replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&nbsp;", "\u00A0").replace("&amp;", "&")
}
