// Stand-in for the holder whose target owns the video listener.
package support

class Holder(val target: Any?)
