/*
 * Forwards a pull, with its delta and touch displacement, to an EdgeEffect.
 */
package edgeeffect

import android.widget.EdgeEffect

object EdgeEffectPull {
    fun pull(effect: EdgeEffect, delta: Float, displacement: Float) {
        effect.onPull(delta, displacement)
    }
}
