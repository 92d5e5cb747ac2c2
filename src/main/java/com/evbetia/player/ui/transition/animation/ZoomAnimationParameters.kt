/*
 * Carries the start and end scale factors and a pivot for a scale animation; all scale factors
 * default to 0 and the pivot defaults to 0.5 on each axis.
 */
package com.evbetia.player.ui.transition.animation

class ZoomAnimationParameters(
        val fromX: Float = 0.0f,
        val fromY: Float = 0.0f,
        val toX: Float = 0.0f,
        val toY: Float = 0.0f,
        val pivotX: Float = 0.5f,
        val pivotY: Float = 0.5f,
        duration: Long = defaultDuration)
    : AnimationParameters(duration)
