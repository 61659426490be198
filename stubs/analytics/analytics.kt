// Stand-in for the player's analytics collector; it keeps the events it sent, in order.
package analytics

import source.MediaPeriodId

class EventTime(val period: MediaPeriodId?)

class EventAction(val kind: Int)

class QueueTracker {
    var playingPeriod: MediaPeriodId? = null
    var readingPeriod: MediaPeriodId? = null
}

class AnalyticsCollector {
    val queueTracker = QueueTracker()
    val sent = ArrayList<Triple<EventTime, Int, Any>>()

    fun eventTimeFor(period: MediaPeriodId?) = EventTime(period)

    fun readingEventTime() = eventTimeFor(queueTracker.readingPeriod)

    fun sendEvent(eventTime: EventTime, id: Int, event: Any) {
        sent.add(Triple(eventTime, id, event))
    }
}
