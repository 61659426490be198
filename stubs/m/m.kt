// Stand-in for the transport runtime's holder of the providers that a factory uses.
package m

import V1.Provider

class r0_2 {
    @JvmField var a: Provider<*>? = null
    @JvmField var b: Provider<*>? = null
    @JvmField var c: Provider<*>? = null
    @JvmField var d: Provider<*>? = null
    @JvmField var e: Provider<*>? = null
    @JvmField var f: Provider<*>? = null
    @JvmField var u: Provider<*>? = null
}
