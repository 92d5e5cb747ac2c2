/*
 * Builds translate, scale and alpha Android animations from the shared parameter types and returns
 * each one wrapped in AnimationAndroid. All three go through configureAnimation. So every
 * animation made here takes the parameters' duration, keeps its start state before running and its
 * end state after finishing, and speeds up as it plays.
 */
package com.evbetia.player.platform.impl.ui.animation

import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.AnimationParameters
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationFactory
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters

class AnimationFactoryAndroid : IAnimationFactory {

    override fun createTranslateAnimation(parameters: TranslateAnimationParameters): IAnimation {
        // This float constructor takes deltas in absolute pixels from the view's own position, in
        // the order fromX, toX, fromY, toY.
        val androidAnimation = TranslateAnimation(parameters.fromX, parameters.toX, parameters.fromY, parameters.toY)
        return configureAnimation(androidAnimation, parameters)
    }

    override fun createScaleAnimation(parameters: ZoomAnimationParameters): IAnimation {
        // The pivot is a fraction of the view's own size, e.g. 0.5, 0.5 is its centre.
        val androidAnimation = ScaleAnimation(parameters.fromX, parameters.toX, parameters.fromY, parameters.toY,
            Animation.RELATIVE_TO_SELF, parameters.pivotX, Animation.RELATIVE_TO_SELF, parameters.pivotY)
        return configureAnimation(androidAnimation, parameters)
    }

    override fun createAlphaAnimation(parameters: AlphaAnimationParameters): IAnimation {
        val androidAnimation = AlphaAnimation(parameters.fromAlpha, parameters.toAlpha)
        return configureAnimation(androidAnimation, parameters)
    }

    private fun configureAnimation(androidAnimation: Animation, parameters: AnimationParameters): AnimationAndroid {
        androidAnimation.duration = parameters.duration
        // Together these keep the start transformation applied before the animation begins and the
        // end transformation applied after it ends, so a view moved or faded out stays that way.
        androidAnimation.fillBefore = true
        androidAnimation.fillAfter = true
        // Progress follows t raised to 2 × 1.5 = 3, so halfway through the duration only 0.125 of
        // the change is shown.
        androidAnimation.interpolator = AccelerateInterpolator(1.5f)

        return AnimationAndroid(androidAnimation)
    }
}
