/*
 * Holds a font's weight and whether it is italic.
 */
package fonts

class FontEntry(val weight: Int, val italic: Boolean)
