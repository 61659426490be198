// Stand-in for the app's small lambda classes: kinds 4 and 6 hand a method call on to the handler set
// on their channel; kind 16 is a provider of its argument.
package y4

import app.plugin.PluginHandler

class f_2(@JvmField val target: Any?, @JvmField val kind: Int) : H4.o_2, V1.Provider<Any?> {
    override fun onMethodCall(call: H4.n_2, result: H4.p) {
        ((target as PluginHandler).target as H4.o_2?)?.onMethodCall(call, result)
    }

    override fun get(): Any? = if (target is V1.Provider<*>) target.get() else target
}
