package scheduling

import eventstore.EventStore
import runtime.PersistedEvent

// Hands the stored events of [eventStore] to [scheduler] for delivery.
class DeliveryJob(val eventStore: EventStore, val scheduler: Scheduler) {
    fun interface Scheduler {
        fun schedule(event: PersistedEvent, attempt: Int, force: Boolean)
    }
}
