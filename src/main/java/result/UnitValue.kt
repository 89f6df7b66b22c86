/*
 * A singleton value; the private constructor leaves INSTANCE as the only instance.
 */
package result

class UnitValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = UnitValue()
    }
}
