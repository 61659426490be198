// Stand-in for outside classes: T_2 a provider of the transport component, e0_2 a flow of given values.
package u3

class T_2(@JvmField val kind: Int) : V1.Factory()

class e0_2(private vararg val values: Any?) : M5.d_2<Any?> {
    override suspend fun c(collector: M5.e<Any?>) {
        for (value in values) collector.emit(value)
    }
}
