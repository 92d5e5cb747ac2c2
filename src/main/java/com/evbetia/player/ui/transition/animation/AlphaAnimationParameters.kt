/*
 * Carries the start and end opacity for a fade, 0 to 1 by default, plus its duration.
 */
package com.evbetia.player.ui.transition.animation

class AlphaAnimationParameters(val fromAlpha: Float = 0.0f, val toAlpha: Float = 1.0f, duration: Long = defaultDuration): AnimationParameters(duration)
