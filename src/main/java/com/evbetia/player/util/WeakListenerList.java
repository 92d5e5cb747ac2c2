/*
 * Keeps weak references in a copy-on-write list, so each loop runs over a snapshot and removing
 * entries mid-loop, or registering during update, can't break it.
 */
package com.evbetia.player.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds its listeners weakly, so registering does not keep a listener alive; collected listeners
 * are dropped on the next update.
 */
public class WeakListenerList<A, B> implements IListenerList<A, B> {

    private final CopyOnWriteArrayList<WeakReference<IListener<A, B>>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(IListener<A, B> listener) {
        listeners.add(new WeakReference<>(listener));
    }

    @Override
    public void removeListener(IListener<A, B> listener) {
        for (WeakReference<IListener<A, B>> ref : listeners) {
            IListener<A, B> l = ref.get();
            // Cleared references are pruned here too, and every entry holding this listener goes,
            // since addListener allows duplicates.
            if (l == null || l == listener) {
                listeners.remove(ref);
            }
        }
    }

    @Override
    public void update(A a, B b) {
        // A listener added during this loop is first called on the next update.
        for (WeakReference<IListener<A, B>> ref : listeners) {
            IListener<A, B> l = ref.get();
            if (l == null) {
                listeners.remove(ref);
            } else {
                l.onUpdate(a, b);
            }
        }
    }
}
