// Stand-in for a transport runtime factory.
package Q3

class A_2(p: Any?, q: Any?, r: Any?, s: Any?, @JvmField val kind: Int) : V1.Factory(p, q, r, s)
