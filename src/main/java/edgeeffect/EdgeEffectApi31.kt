/*
 * Forwards to EdgeEffect's pull-distance calls, which exist only from API 31.
 */
package edgeeffect

import android.widget.EdgeEffect

object EdgeEffectApi31 {
    fun distance(effect: EdgeEffect): Float = effect.distance

    fun pullDistance(effect: EdgeEffect, delta: Float, displacement: Float): Float = effect.onPullDistance(delta, displacement)
}
