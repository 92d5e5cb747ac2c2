/*
 * Builds fade, scale and translate animations from their parameter objects and returns each one
 * behind the common animation interface.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimationFactory {
    fun createAlphaAnimation(parameters: AlphaAnimationParameters): IAnimation;
    fun createScaleAnimation(parameters: ZoomAnimationParameters): IAnimation;
    fun createTranslateAnimation(parameters: TranslateAnimationParameters): IAnimation;
}
