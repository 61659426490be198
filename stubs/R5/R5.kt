// Stand-in for the dependency-injection runtime's provider of a fixed instance.
package R5

class c_2(@JvmField val instance: Any) : V1.Provider<Any> {
    override fun get(): Any = instance
}
