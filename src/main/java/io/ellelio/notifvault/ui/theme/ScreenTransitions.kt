package io.ellelio.notifvault.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material3.MotionScheme

/**
 * Factory for the shell's push/pop transitions, built per-call against the given
 * [MotionScheme] and the [reduceMotion] state. Under reduce-motion every transition is an
 * instant state swap.
 *
 * The pop exit fades with [MotionScheme.fastEffectsSpec]; the other fades use
 * [MotionScheme.defaultEffectsSpec].
 */
class ScreenTransitions(
    private val motion: MotionScheme,
    private val reduceMotion: Boolean,
) {
    /** A pushed screen arrives: fade in + rise from 10% height. */
    fun enter(): EnterTransition =
        if (reduceMotion) {
            // None makes the swap instant under reduce-motion, and every other branch does the
            // same.
            EnterTransition.None
        } else {
            // A positive offset starts the screen below its resting place, so it rises. A 2400 px
            // height gives a 240 px offset.
            fadeIn(motion.defaultEffectsSpec()) +
                slideInVertically(motion.defaultSpatialSpec()) { height -> ScreenMotion.riseOffset(height) }
        }

    /** The shell under a pushed screen recedes: fade + scale to 0.98. */
    fun exit(): ExitTransition =
        if (reduceMotion) {
            ExitTransition.None
        } else {
            fadeOut(motion.defaultEffectsSpec()) +
                scaleOut(motion.defaultSpatialSpec(), targetScale = ScreenMotion.PARENT_SCALE)
        }

    /** A screen returns from depth: scale back to 1.0. */
    fun popEnter(): EnterTransition =
        if (reduceMotion) {
            EnterTransition.None
        } else {
            // Starts at PARENT_SCALE so the shell grows back from exactly the scale exit() left it
            // at, with no jump.
            fadeIn(motion.defaultEffectsSpec()) +
                scaleIn(motion.defaultSpatialSpec(), initialScale = ScreenMotion.PARENT_SCALE)
        }

    /** The popped screen sinks away. */
    fun popExit(): ExitTransition =
        if (reduceMotion) {
            ExitTransition.None
        } else {
            // The positive offset moves the popped screen down by the same 10% it rose from, so it
            // sinks. Its fade uses the fast spec, unlike the other transitions.
            fadeOut(motion.fastEffectsSpec()) +
                slideOutVertically(motion.defaultSpatialSpec()) { height -> ScreenMotion.riseOffset(height) }
        }
}
