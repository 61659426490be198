// Stand-in for the pigeon reply callback: it keeps Dart's answer.
package reply

class ReplyCallback(val kind: Int) {
    val answers = ArrayList<Any?>()

    fun keep(answer: Any?) {
        answers.add(answer)
    }
}
