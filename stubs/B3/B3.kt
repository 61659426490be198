// Stand-in for a transport runtime factory.
package B3

class j_2(p: Any?, q: Any?, r: Any?, s: Any?, t: Any?, @JvmField val kind: Int) : V1.Factory(p, q, r, s, t)
