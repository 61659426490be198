// Stand-in for the flow library's collector that hands each value on.
package N

class t_2(private val downstream: M5.e<Any?>, @JvmField val kind: Int) : M5.e<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}
