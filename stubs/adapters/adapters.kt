// Stand-in for the pigeon reply adapter: hands Dart's answer to its callback.
package adapters

class ReplyAdapter(val callback: reply.ReplyCallback, val kind: Int) : z4.Reply {
    override fun reply(message: Any?) = callback.keep(message)
}
