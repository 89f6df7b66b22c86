package logrequest

import org.json.JSONObject
import java.io.Reader

// Reads the backend's answer to an upload, e.g. {"nextRequestWaitMillis": 1000}.
object ResponseParser {
    class Response(val waitMillis: Long)

    fun parse(reader: Reader): Response = Response(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
}
