package runtime

// Names a query of the event store by number.
class EventSpec(val kind: Int)
