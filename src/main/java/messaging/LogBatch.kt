package messaging

import metrics.DroppedEventsMetrics

// The parts of a DroppedEventsMetrics while CursorRowMapper collects them.
class LogBatch {
    var header: LongRange? = null
    var entries: MutableList<DroppedEventsMetrics.SourceDrops> = ArrayList()
    var summary: Long? = null
    var name = ""
}
