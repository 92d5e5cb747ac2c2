/*
 * A one-argument callback that takes a value of type F and returns nothing.
 */
package com.evbetia.player.util.function;

public interface Consumer<F> {
    void accept(F o);
}
