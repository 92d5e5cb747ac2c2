/*
 * Receives start, repeat and end callbacks, each given the animation that raised it.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimationListener {
    fun onAnimationEnd(animation: IAnimation);
    fun onAnimationRepeat(animation: IAnimation);
    fun onAnimationStart(animation: IAnimation);
}
