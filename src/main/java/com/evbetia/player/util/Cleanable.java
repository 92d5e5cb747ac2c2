package com.evbetia.player.util;

/**
 * A task that releases its state after it has run (or was dropped).
 */
public interface Cleanable {
    void clean();
}
