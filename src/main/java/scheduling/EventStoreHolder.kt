/*
 * Wraps a single EventStore so that it can be passed as one object.
 */
package scheduling

import eventstore.EventStore

class EventStoreHolder(val eventStore: EventStore)
