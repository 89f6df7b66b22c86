/*
 * Tests database tasks run against an EventStore and uploads sent to a local log backend, each
 * wrapped in a DispatchHandler with an integer and a target. The store takes the mutable now field
 * as its clock, so each step sets the time before running a task. Old events are dropped and
 * counted per transport, and the counts are reported as metrics whose window starts at the last
 * reset. The rows that are left go to the delivery scheduler.
 */
package app.notifications

import android.content.ContentValues
import eventstore.EventStore
import json.EncoderConfig
import logbackend.LogBackendServer
import logrequest.LogRequestPayload
import logrequest.LogRequestPayloadEncoder
import metrics.DroppedEventsMetrics
import metrics.EventDropReason.MESSAGE_TOO_OLD
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.PersistedEvent
import scheduling.DeliveryJob
import scheduling.EventStoreHolder
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EventStoreAndUploadTest {
    /**
     * The store's clock. Assigning it between calls moves time for the store.
     */
    private var now = 1000L
    /**
     * The drop counts below fit a 500 ms age limit, measured against now.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), { now }, EventStore.Config(500))

    /**
     * Reads the drop metrics without resetting them, so two reads at the same time report the same
     * window.
     */
    private fun metrics() = DispatchHandler(5, store).runDatabaseTask() as DroppedEventsMetrics

    /**
     * Flattens metrics to transport, then reason, then drop count, so one equality check covers
     * them all.
     */
    private fun drops(m: DroppedEventsMetrics) = m.sources.associate { it.logSource to it.drops }

    @Test
    fun databaseTasksDropOldEventsReportDropsAndScheduleTheRest() {
        // Rows go straight into the events table, so only the store's own tasks act on them.
        for ((transport, ts) in listOf("a" to 100L, "a" to 900L, "b" to 200L, "b" to 300L, "b" to 950L)) {
            store.getDatabase().insert("events", null, ContentValues().apply {
                put("transport_name", transport)
                put("timestamp_ms", ts)
            })
        }
        now = 1000L
        // At 1000 the rows at 100, 200 and 300 are more than 500 ms old and are dropped: 3.
        assertEquals(3, DispatchHandler(6, store).runDatabaseTask())
        now = 1450L
        // At 1450 the row at 900 is 550 ms old and goes. The row at 950 is exactly 500 ms old and
        // stays.
        assertEquals(1, DispatchHandler(6, store).runDatabaseTask())
        now = 2000L
        val m = metrics()
        // a lost its rows at 100 and 900, and b lost 200 and 300.
        assertEquals(mapOf("a" to mapOf(MESSAGE_TOO_OLD to 2L), "b" to mapOf(MESSAGE_TOO_OLD to 2L)), drops(m))
        // The window runs from the store's creation at 1000 up to now.
        assertEquals(1000L..2000L, m.window)
        assertEquals(4L, m.totalDropped)

        // Resetting through the holder returns null and restarts the window at the current 2000.
        assertEquals(null, DispatchHandler(7, EventStoreHolder(store)).runDatabaseTask())
        now = 3000L
        assertEquals(emptyMap<String, Any>(), drops(metrics()))
        assertEquals(2000L..3000L, metrics().window)

        val scheduled = ArrayList<Any>()
        DispatchHandler(0, DeliveryJob(store) { e, attempt, force -> scheduled.add(listOf(e, attempt, force)) }).runDatabaseTask()
        // Only row 5, b at 950, is left. It is scheduled with attempt 1 and force false.
        assertEquals(listOf(listOf(PersistedEvent(5, "b", 950), 1, false)), scheduled)
    }

    private val events = listOf(PersistedEvent(1, "a", 100), PersistedEvent(2, "b", 200))

    /**
     * Wraps the two events in a payload and sends it with an optional API key. Encoder config and
     * key vary per case.
     */
    private fun send(url: URL, config: EncoderConfig = LogRequestPayloadEncoder.config, key: String? = "k1") =
        DispatchHandler(0, TransportBackend(TransportBackend.DataEncoder(config), 5000))
            .send(BackendRequest(url, key, LogRequestPayload(events)))

    @Test
    fun sendPostsGzipJsonAndReadsTheBackendsAnswer() {
        val server = LogBackendServer(waitMillis = 1234)
        // The server's wait value comes back as the third field, and a 200 carries no redirect
        // URL.
        assertEquals(BackendResponse(200, null, 1234), send(server.url))
        // The body arrives as the events array with camel-case field names.
        assertEquals(
            """{"events":[{"id":1,"transportName":"a","timestampMs":100},{"id":2,"transportName":"b","timestampMs":200}]}""",
            server.received.single().toString()
        )
        // The key reaches the server once per send.
        assertEquals(listOf("k1"), server.apiKeys)

        server.status = 302
        server.location = "http://127.0.0.1:1/moved"
        // A redirect status carries the Location as a URL. A null key is still recorded, as null.
        assertEquals(BackendResponse(302, URL("http://127.0.0.1:1/moved"), 0), send(server.url, key = null))
        assertEquals(listOf("k1", null), server.apiKeys)

        server.status = 503
        // Other error statuses give no URL and a wait of 0.
        assertEquals(BackendResponse(503, null, 0), send(server.url))
        server.stop()
    }

    @Test
    fun sendFailuresGive500And400() {
        val server = LogBackendServer()
        val noEncoders = EncoderConfig(emptyMap(), emptyMap(), LogRequestPayloadEncoder.config.defaultEncoder, true)
        // A config with no encoders fails before anything is sent and gives 400.
        assertEquals(BackendResponse(400, null, 0), send(server.url, noEncoders))
        assertEquals(0, server.received.size)
        server.stop()
        // With the server stopped, the send fails and gives 500.
        assertEquals(BackendResponse(500, null, 0), send(server.url))
    }
}
