// Stand-in for the analytics event that carries the decoder counters.
package callbacks

class EventCallback(val eventTime: analytics.EventTime, val counters: player.DecoderCounters, val kind: Int)
