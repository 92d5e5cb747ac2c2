package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

/**
 * The animations of one transition: the in-animation of the incoming view and the out-animation
 * of the outgoing one (either may be null).
 */
public interface ITransitionDefinition {

    TransitionType getTransitionType();

    TransitionConf getTransitionConf();

    IAnimation getInAnimation();

    void setInAnimation(IAnimation animation);

    IAnimation getOutAnimation();

    void setOutAnimation(IAnimation animation);
}
