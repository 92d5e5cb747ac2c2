package com.evbetia.player.model.script;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Root of a content-parameter tree. Writers group their changes between lockWrite and unlockWrite
 * and then call commitChanges, which tells the change listeners once if anything changed. Readers
 * hold lockRead while they look values up.
 */
public class ValueTree extends ValueNode {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    private volatile boolean changed = false;
    private volatile boolean suppressErrors = false;

    public ValueTree() {
        super(null);
    }

    /**
     * With errors suppressed, a template reading a missing value of this tree gets an empty text
     * instead of keeping its placeholder.
     */
    public void setSuppressErrors(boolean suppressErrors) {
        this.suppressErrors = suppressErrors;
    }

    public boolean isSuppressErrors() {
        return suppressErrors;
    }

    public void lockWrite() {
        lock.writeLock().lock();
    }

    public void unlockWrite() {
        lock.writeLock().unlock();
    }

    public void lockRead() {
        lock.readLock().lock();
    }

    public void unlockRead() {
        lock.readLock().unlock();
    }

    public void commitChanges() {
        if (changed) {
            changed = false;
            for (Runnable listener : changeListeners) {
                listener.run();
            }
        }
    }

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    @Override
    void markChanged() {
        changed = true;
    }
}
