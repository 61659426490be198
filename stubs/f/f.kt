// Stand-in for the activity-result callback interface.
package f

interface b_2<T> {
    fun h(result: T)
}
