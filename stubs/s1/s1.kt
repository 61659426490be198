// Stand-in for the profile installer's diagnostics callback.
package s1

import java.io.Serializable

interface c_2 {
    fun n()
    fun g(code: Int, result: Serializable?)
}
