// Stand-in for a transport runtime factory.
package T2

class r_2(p: Any?, q: Any?, @JvmField val kind: Int, @JvmField val flag: Boolean) : V1.Factory(p, q)
