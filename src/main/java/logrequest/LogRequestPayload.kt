package logrequest

import runtime.PersistedEvent

// The body of an upload: the stored events being sent.
class LogRequestPayload(val events: List<PersistedEvent>)
