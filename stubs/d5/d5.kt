// The RPC library's request headers, written once as rpc.Headers.
package d5

typealias Z_2 = rpc.Headers
