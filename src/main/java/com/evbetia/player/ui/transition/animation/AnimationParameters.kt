/*
 * Serves as the base of every animation parameter class and holds a duration that defaults to
 * 1000.
 */
package com.evbetia.player.ui.transition.animation

open class AnimationParameters(open val duration: Long = defaultDuration) {
    companion object {
        val defaultDuration = 1000L
    }
}
