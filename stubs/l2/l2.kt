// Stand-in for the preconditions helper.
package l2

object v_2 {
    @JvmStatic
    fun g(value: Any?) {
        if (value == null) throw NullPointerException()
    }
}
