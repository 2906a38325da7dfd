package io.ellelio.notifvault.ui.theme

import kotlin.math.roundToInt

/**
 * Screen-transition measures: the shell scales back to 0.98 while the next screen
 * glides up from 10% of its height. Spatial movement uses [MotionScheme.defaultSpatialSpec],
 * and every transition becomes an instant swap under reduce-motion ([ScreenTransitions]).
 */
object ScreenMotion {
    /** Fraction of screen height the incoming screen glides up from. */
    const val RISE_FRACTION = 0.10f

    /** Scale for an entering screen. */
    const val ENTER_SCALE = 0.94f

    /** Scale the shell recedes to under a pushed screen. */
    const val PARENT_SCALE = 0.98f

    /** Per-item stagger offset. */
    const val STAGGER_MS = 40L

    /** Stagger stops accumulating past this many items. */
    const val STAGGER_CAP = 8

    /** Upward starting offset for an entering screen of [height] pixels. */
    fun riseOffset(height: Int): Int = (height * RISE_FRACTION).roundToInt()

    /** Entrance delay for the [index]-th item, clamped to [0, STAGGER_CAP]. */
    fun staggerDelay(index: Int): Long = STAGGER_MS * index.coerceIn(0, STAGGER_CAP)
}
