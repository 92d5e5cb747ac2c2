package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

/**
 * Runs a transition from one presenter to another inside a container view.
 */
public interface IPresenterTransition {

    ITransitionDefinition createDefaultDefinition();

    ITransitionDefinition createDefaultDefinition(TransitionConf conf);

    /**
     * Sets the platform background shown between the views when a transition goes through it.
     */
    void setBackground(Object background);

    Object getBackground();

    /**
     * Prepares both sides and animates once both report ready; from or to may be null.
     */
    void invoke(IContainerView containerView, ITransitionEndListener transitionEndListener, ITransitionDefinition transitionDefinition, IModelPresenter<?> from, IModelPresenter<?> to);

    void onExternalReady();

    /**
     * Cancels a running transition.
     */
    void reset();
}
