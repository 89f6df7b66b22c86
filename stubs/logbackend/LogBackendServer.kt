// Stand-in for the remote log backend that uploads go to (a server that can't be had here), on loopback.
package logbackend

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Takes gzip JSON POSTs, keeps each body with its API key header, and answers [status]:
 * 200 with {"nextRequestWaitMillis": [waitMillis]} (gzip), otherwise no body and [location] if set.
 * A body that is not gzip JSON gets 400.
 */
class LogBackendServer(var status: Int = 200, var waitMillis: Long = 0L, var location: String? = null) {
    val received = CopyOnWriteArrayList<JSONObject>()
    val apiKeys = CopyOnWriteArrayList<String?>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: URL get() = URL("http://127.0.0.1:${server.address.port}/log")

    init {
        server.createContext("/") { exchange ->
            val body = try {
                JSONObject(GZIPInputStream(exchange.requestBody).reader().readText())
            } catch (e: Exception) {
                null
            }
            if (body == null) {
                exchange.sendResponseHeaders(400, -1)
            } else {
                received.add(body)
                apiKeys.add(exchange.requestHeaders.getFirst("X-Goog-Api-Key"))
                location?.let { exchange.responseHeaders.add("Location", it) }
                if (status == 200) {
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    exchange.sendResponseHeaders(200, 0)
                    GZIPOutputStream(exchange.responseBody).use { it.write("{\"nextRequestWaitMillis\": $waitMillis}".toByteArray()) }
                } else {
                    exchange.sendResponseHeaders(status, -1)
                }
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
