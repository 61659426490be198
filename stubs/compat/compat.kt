// Stand-in for the enum helper.
package compat

object EnumUtils {
    fun isSame(state: Int, other: Int) = state == other
}
