/*
 * Holds a CompletionTarget callback and adds no behaviour of its own.
 */
package webview

import completion.CompletionTarget

class ProxyInstance(val callback: CompletionTarget)
