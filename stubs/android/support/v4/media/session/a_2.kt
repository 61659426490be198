// Stand-in for the helper that makes a failed result.
package android.support.v4.media.session

object a_2 {
    @JvmStatic
    fun n(error: Throwable): Result<Any?> = Result.failure(error)
}
