/*
 * A function that takes a receiver and a completion and returns a possibly null result.
 */
package functions

import completion.CompletionTarget

fun interface TwoArgBlock {
    fun invoke(receiver: CompletionTarget, completion: CompletionTarget): Any?
}
