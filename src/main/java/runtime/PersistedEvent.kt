package runtime

// A row of the events table.
data class PersistedEvent(val id: Long, val transportName: String, val timestampMs: Long)
