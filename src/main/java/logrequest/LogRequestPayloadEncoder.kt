/*
 * Registers object encoders for the payload and for each event, plus a default encoder that throws
 * EncodingException, so any other value that is not a string, number or collection aborts
 * encoding; null fields are skipped.
 */
package logrequest

import encoding.EncodingException
import json.Encoder
import json.EncoderConfig
import runtime.PersistedEvent

// The JSON shape of an upload: {"events": [{"id", "transportName", "timestampMs"}]}.
object LogRequestPayloadEncoder {
    /**
     * Events form a Collection, so they are written as an array, each element through the
     * PersistedEvent entry.
     */
    val config = EncoderConfig(
        mapOf(
            LogRequestPayload::class.java to Encoder<LogRequestPayload> { p, e -> e.add("events", p.events) },
            PersistedEvent::class.java to Encoder<PersistedEvent> { ev, e ->
                e.add("id", ev.id).add("transportName", ev.transportName).add("timestampMs", ev.timestampMs)
            }
        ),
        emptyMap(),
        { value, _ -> throw EncodingException("No encoder for ${value.javaClass.name}") },
        true
    )
}
