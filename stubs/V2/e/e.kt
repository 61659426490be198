// Stand-in for the encoding helper: base64 text of bytes.
package V2.e

import java.util.Base64

object e {
    @JvmStatic
    fun c(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
