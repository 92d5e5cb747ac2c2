/*
 * Wraps a platform animation behind start, cancel and one optional listener.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimation {
    val nativeAnimation: Any?

    fun setAnimationListener(listener: IAnimationListener?)
    fun start();
    fun cancel();
}
