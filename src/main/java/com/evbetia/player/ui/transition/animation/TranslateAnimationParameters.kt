/*
 * Carries the start and end offsets for a translate animation, which are all zero by default.
 */
package com.evbetia.player.ui.transition.animation

class TranslateAnimationParameters(val fromX: Float = 0.0f, val fromY: Float = 0.0f, val toX: Float = 0.0f, val toY: Float = 0.0f, duration: Long = defaultDuration): AnimationParameters(duration)
