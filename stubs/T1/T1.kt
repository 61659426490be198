// Stand-in for the transport runtime's generated component and its shared provider.
package T1

import V1.Provider

class j_2 {
    @JvmField var a: Provider<*>? = null
    @JvmField var b: Provider<*>? = null
    @JvmField var c: Provider<*>? = null
    @JvmField var d: Provider<*>? = null
    @JvmField var e: Provider<*>? = null
    @JvmField var f: Provider<*>? = null
}

object l_2 {
    @JvmField
    val a: Provider<*> = V1.Factory()
}
