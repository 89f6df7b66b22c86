package dispatch

import completion.CompletionTarget

object Dispatch {
    fun resumeCancellable(value: Any?, c: CompletionTarget) {
        c.resumeWith(value)
    }
}
