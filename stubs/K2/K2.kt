// Stand-in for a callback interface that takes an M2.n_2 value.
package K2

interface b_2 {
    fun f(value: M2.n_2)
}
