package flow

import embedding.ValueListener
import kotlinx.coroutines.flow.Flow

/**
 * Collects [flow] with a collector built around [listener].
 *
 * @param flow The input flow to collect.
 * @param listener The listener the collector is built around.
 */
suspend fun ChannelForwarder(flow: Flow<Any>, listener: ValueListener) {
    // Suspends until the flow completes, and cancelling the caller stops collection.
    flow.collect(SendCollector(2, listener))
}
