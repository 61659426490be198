// Stand-in for the Firestore client's assertion helper.
package checks

object Preconditions {
    fun verify(message: String, ok: Boolean) = check(ok) { message }
}
