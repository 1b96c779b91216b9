/*
 * Holds shared spring specs that Float animations reuse instead of defining their own damping and
 * stiffness.
 */
package com.evtaria.noryokudo.ui.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring

/**
 * Motion tokens: spring specs for Float-valued animations.
 */
object NKMotion {
    val gentle: AnimationSpec<Float> = spring(dampingRatio = 0.82f, stiffness = 400f)
    /**
     * Damping 1.0 is critically damped, so it settles without overshoot.
     */
    val snappy: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 10000f)
    val cardSwap: AnimationSpec<Float> = spring(dampingRatio = 0.80f, stiffness = 1500f)
    val flip: AnimationSpec<Float> = spring(dampingRatio = 0.78f, stiffness = 400f)
}
