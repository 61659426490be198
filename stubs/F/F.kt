// Stand-in for a transport runtime factory.
package F

class i_2(@JvmField val kind: Int, p: Any?, q: Any?, r: Any?, @JvmField val flag: Boolean) : V1.Factory(p, q, r)
