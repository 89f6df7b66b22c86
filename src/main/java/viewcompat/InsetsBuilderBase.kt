/*
 * A base builder whose build returns a state with no platform insets.
 */
package viewcompat

open class InsetsBuilderBase {
    open fun build(): WindowInsetsState = WindowInsetsState(null)
}
