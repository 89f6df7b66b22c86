package app.notifications

import json.EncoderConfig

// The log upload endpoint's settings: how payloads are encoded and how long a reply may take.
class TransportBackend(val dataEncoder: DataEncoder, val readTimeout: Int) {
    class DataEncoder(val config: EncoderConfig)
}
