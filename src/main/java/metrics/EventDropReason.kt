package metrics

// Stored in log_event_dropped.reason by ordinal.
enum class EventDropReason {
    MESSAGE_TOO_OLD
}
