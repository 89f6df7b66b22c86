package metrics

/**
 * The drops counted since the last metrics upload: [window] runs from that upload to now,
 * [sources] holds the counts per log source and reason.
 */
class DroppedEventsMetrics(
    val window: LongRange?,
    val sources: List<SourceDrops>,
    val totalDropped: Long?,
    val name: String
) {
    class SourceDrops(val logSource: String, val drops: Map<EventDropReason, Long>)
}
