/*
 * Trims leading and trailing whitespace using Kotlin's trim.
 */
package text

object StringTrimmer {
    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()
}
