/*
 * Stores a transition's fixed type and settings together with its in and out animations, which
 * stay changeable; subclasses fill the animations through the createDefault methods, with or
 * without an explicit duration.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

/**
 * Holds the transition type, its settings and both animations; platforms supply the defaults.
 */
public abstract class TransitionDefinitionBase implements ITransitionDefinition {

    /**
     * Public and also reachable through the setters, so subclasses can assign them directly; both
     * are null until something assigns them.
     */
    public IAnimation animationIn;
    public IAnimation animationOut;
    private final TransitionType transitionType;
    private final TransitionConf transitionConf;

    /**
     * Type and conf are fixed at construction; only the two animations can change afterwards.
     */
    public TransitionDefinitionBase(TransitionType transitionType, TransitionConf transitionConf) {
        this.transitionType = transitionType;
        this.transitionConf = transitionConf;
    }

    public abstract void createDefaultInAnimation();

    public abstract void createDefaultInAnimation(long duration);

    public abstract void createDefaultOutAnimation();

    public abstract void createDefaultOutAnimation(long duration);

    @Override
    public TransitionType getTransitionType() {
        return transitionType;
    }

    @Override
    public TransitionConf getTransitionConf() {
        return transitionConf;
    }

    @Override
    public IAnimation getInAnimation() {
        return animationIn;
    }

    @Override
    public void setInAnimation(IAnimation animation) {
        animationIn = animation;
    }

    @Override
    public IAnimation getOutAnimation() {
        return animationOut;
    }

    @Override
    public void setOutAnimation(IAnimation animation) {
        animationOut = animation;
    }
}
