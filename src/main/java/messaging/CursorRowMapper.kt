/*
 * Called with a cursor over the drop counts, it fills counts, adds one batch entry per source,
 * then reads the last metrics upload time to set the window and sums every count into the total.
 */
package messaging

import android.database.Cursor
import eventstore.EventStore
import metrics.DroppedEventsMetrics
import metrics.EventDropReason

/**
 * Reads rows of log_event_dropped (log_source, reason, events_dropped_count) into [counts],
 * grouped by log source, and builds the metrics from [batch].
 */
class CursorRowMapper(
    val store: EventStore,
    val counts: MutableMap<Any?, Any?>,
    val batch: LogBatch,
    val kind: Int
) : (Cursor) -> DroppedEventsMetrics {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): DroppedEventsMetrics {
        while (cursor.moveToNext()) {
            // Reasons are looked up by ordinal, the form in which EventStore.recordDropped stores
            // them.
            val drops = counts.getOrPut(cursor.getString(0)) { LinkedHashMap<EventDropReason, Long>() } as MutableMap<EventDropReason, Long>
            drops[EventDropReason.entries[cursor.getInt(1)]] = cursor.getLong(2)
        }
        // Every source in counts becomes an entry, including any that were already in the map
        // before this call.
        for ((source, drops) in counts) {
            batch.entries.add(DroppedEventsMetrics.SourceDrops(source as String, drops as Map<EventDropReason, Long>))
        }
        // moveToFirst reads the single row that EventStore.onCreate seeded.
        val lastUpload = EventStore.readCursor(
            store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", arrayOf())
        ) { it.moveToFirst(); it.getLong(0) }
        // The window runs from the last upload to now, for example 1000..5000.
        batch.header = lastUpload..store.clock.currentTime()
        // Sums across all sources and reasons; for example, a:{r:3} and b:{r:2} give 5.
        batch.summary = batch.entries.sumOf { it.drops.values.sum() }
        return DroppedEventsMetrics(batch.header, batch.entries, batch.summary, batch.name)
    }
}
