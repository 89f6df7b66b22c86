/*
 * A flow collector that forwards each emitted value to the listener; kind is only stored.
 */
package flow

import embedding.ValueListener
import kotlinx.coroutines.flow.FlowCollector

class SendCollector(val kind: Int, private val listener: ValueListener) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        listener.onValue(value)
    }
}
