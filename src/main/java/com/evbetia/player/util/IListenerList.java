package com.evbetia.player.util;

/**
 * Listeners notified with two values.
 */
public interface IListenerList<A, B> {

    interface IListener<A, B> {
        void onUpdate(A a, B b);
    }

    void addListener(IListener<A, B> listener);

    void removeListener(IListener<A, B> listener);

    /**
     * Notifies every registered listener.
     */
    void update(A a, B b);
}
