// Stand-in for the fragment library: its fragment manager, fragment store and pending permission requests.
package U

import java.util.ArrayDeque

/** A fragment that takes permission results; it keeps the last one. */
open class Fragment(@JvmField val who: String) {
    var permissionResult: Triple<Int, Array<String>, IntArray>? = null

    /**
     * androidx's default is empty; this stub keeps the result.
     */
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionResult = Triple(requestCode, permissions, grantResults)
    }
}

class FragmentStore {
    val active = HashMap<String, Fragment>()

    fun h(who: String): Fragment? = active[who]
}

/** A queued permission request: [a] the fragment's id. */
class I_2(@JvmField val a: String, @JvmField val requestCode: Int)

class M_2 {
    @JvmField
    val E = ArrayDeque<I_2>()

    @JvmField
    val c = FragmentStore()
}
