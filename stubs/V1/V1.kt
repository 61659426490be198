// Stand-in for the dependency-injection runtime: providers, factories and the provider made once.
package V1

interface Provider<T> {
    fun get(): T
}

/** A factory that keeps its dependencies; each get() makes a new product from their values. */
open class Factory(vararg dependencies: Any?) : Provider<Any?> {
    @JvmField
    val dependencies = dependencies.toList()

    override fun get(): Any? = dependencies.map { if (it is Provider<*>) it.get() else it }
}

/** Wraps a provider so that its value is made once. */
class a_2 private constructor(@JvmField val inner: Provider<*>) : Provider<Any?> {
    private var made = false
    private var value: Any? = null

    @Synchronized
    override fun get(): Any? {
        if (!made) {
            value = inner.get()
            made = true
        }
        return value
    }

    companion object {
        /** Wraps [provider], or returns it as it is when it is already wrapped. */
        @JvmStatic
        fun a(provider: Provider<*>): Provider<*> = provider as? a_2 ?: a_2(provider)
    }
}
