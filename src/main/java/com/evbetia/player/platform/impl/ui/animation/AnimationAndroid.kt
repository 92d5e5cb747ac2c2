/*
 * Wraps an Android view animation behind the player's IAnimation interface. Start and cancel go
 * straight to the wrapped animation, and nativeAnimation returns it. Listener callbacks are
 * re-sent with this wrapper, not the Android animation, as their argument.
 */
package com.evbetia.player.platform.impl.ui.animation

import android.view.animation.Animation

import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationListener

class AnimationAndroid(private val androidAnimation: Animation) : IAnimation {

    override fun start() {
        androidAnimation.start()
    }

    override val nativeAnimation: Any?
        get() = androidAnimation

    /**
     * Each call replaces the Android animation's single listener. A null listener still installs
     * the adapter, whose callbacks then do nothing.
     */
    override fun setAnimationListener(listener: IAnimationListener?) {
        androidAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                listener?.onAnimationStart(this@AnimationAndroid)
            }

            override fun onAnimationEnd(animation: Animation?) {
                listener?.onAnimationEnd(this@AnimationAndroid)
            }

            override fun onAnimationRepeat(animation: Animation?) {
                listener?.onAnimationRepeat(this@AnimationAndroid)
            }
        })
    }

    override fun cancel() {
        androidAnimation.cancel()
    }
}
