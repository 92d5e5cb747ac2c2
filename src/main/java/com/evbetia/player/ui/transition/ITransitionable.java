package com.evbetia.player.ui.transition;

/**
 * Something that can take part in a transition: it is prepared (incoming) or suspended (outgoing)
 * first and reports back through the listeners before the animation runs.
 */
public interface ITransitionable {

    interface OnPrepareListener {
        void onPrepared(ITransitionable source);
    }

    interface OnSuspendListener {
        void onSuspended(ITransitionable source);
    }

    /**
     * Transition duration in ms; negative means none, so the animation keeps its own.
     */
    long getTransitionDuration();

    void prepareTransitionTo(OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf transitionConf);

    void prepareTransitionFrom(OnSuspendListener onSuspendedListener, TransitionType transitionType);

    boolean canTransitTo(TransitionType transitionType);

    boolean canTransitFrom(TransitionType transitionType);

    void beforeTransitionTo(TransitionType transitionType);

    void beforeTransitionFrom(TransitionType transitionType);

    /**
     * Runs the callback once this side is ready to be seen running.
     */
    void waitBeforeStart(Runnable runOnStart);
}
