/*
 * Holds one future whose completion signals an event without carrying a value.
 */
package messaging

import java.util.concurrent.CompletableFuture

class ServiceRouter {
    val completion = CompletableFuture<Void?>()
}
