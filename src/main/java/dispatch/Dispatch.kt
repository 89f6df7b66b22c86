/*
 * Resumes the given continuation with the value directly on the calling thread.
 */
package dispatch

import completion.CompletionTarget

object Dispatch {
    fun resumeCancellable(value: Any?, continuation: CompletionTarget) {
        continuation.resumeWith(value)
    }
}
