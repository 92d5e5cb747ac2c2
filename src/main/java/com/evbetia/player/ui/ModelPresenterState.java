/*
 * Tracks two flags, prepared and suspended, and one pending listener for each. A listener
 * registered after its flag is set is called at once. Otherwise it waits for onPrepared or
 * onSuspended. Each listener is cleared before it is called.
 */
package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

/**
 * Prepared and suspended state of a presenter for transitions. A listener is called once, with
 * the presenter as source, as soon as its state is set: at once if it already is.
 */
public class ModelPresenterState {

    private final ModelPresenterBase<?> owner;
    private boolean prepared;
    private boolean suspended;
    /**
     * Holds the pending listener until its state is reached, so each registered listener fires at
     * most once.
     */
    private ITransitionable.OnPrepareListener onPreparedListener;
    private ITransitionable.OnSuspendListener onSuspendedListener;

    public ModelPresenterState(ModelPresenterBase<?> owner) {
        this.owner = owner;
    }

    /**
     * Only sets the flag and never notifies. Passing false makes the next listener wait for
     * onPrepared instead of firing on registration.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * Replaces any listener still waiting, and that replaced listener is never called.
     */
    public void setOnPreparedListener(ITransitionable.OnPrepareListener listener) {
        onPreparedListener = listener;
        if (prepared)
            notifyPrepared();
    }

    public void onPrepared() {
        prepared = true;
        notifyPrepared();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setOnSuspendedListener(ITransitionable.OnSuspendListener listener) {
        onSuspendedListener = listener;
        if (suspended)
            notifySuspended();
    }

    public void onSuspended() {
        suspended = true;
        notifySuspended();
    }

    private void notifyPrepared() {
        // The field is cleared before the call. A listener registered from inside the callback is
        // therefore kept, and because the flag is still true it is notified at once.
        ITransitionable.OnPrepareListener listener = onPreparedListener;
        onPreparedListener = null;
        if (listener != null)
            listener.onPrepared(owner);
    }

    /**
     * Works the same way as notifyPrepared, for the suspended state.
     */
    private void notifySuspended() {
        ITransitionable.OnSuspendListener listener = onSuspendedListener;
        onSuspendedListener = null;
        if (listener != null)
            listener.onSuspended(owner);
    }
}
