// Stand-in for the pigeon error sent to Dart.
package pigeon

class CallError(val code: String, message: String?, val details: Any?) : Throwable(message)
