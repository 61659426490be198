// Stand-in for a transport runtime factory.
package U1

class e(p: Any?, @JvmField val kind: Int) : V1.Factory(p)
