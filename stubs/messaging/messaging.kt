// The Flutter engine's binary messenger, written once as z4.b_2.
package messaging

typealias Messenger = z4.b_2
