package intercept

import completion.CompletionTarget

// No dispatcher intercepts continuations here, so a continuation resumes on the caller's thread.
object Interception {
    fun intercepted(continuation: CompletionTarget): CompletionTarget = continuation
}
