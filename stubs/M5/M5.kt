// Stand-in for the coroutine flow API: a flow and its collector.
package M5

interface e<T> {
    suspend fun emit(value: T)
}

interface d_2<T> {
    suspend fun c(collector: e<T>)
}
