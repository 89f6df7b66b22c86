package coroutines

import completion.CompletionTarget
import functions.TwoArgBlock

// A block started as a continuation: resuming it runs the block and hands its value to the completion.
class CoroutineBlock(private val block: TwoArgBlock) : TwoArgBlock by block {
    fun create(receiver: CompletionTarget, completion: CompletionTarget): CompletionTarget = object : CompletionTarget {
        override fun resumeWith(value: Any?) {
            completion.resumeWith(block.invoke(receiver, completion))
        }
    }
}
