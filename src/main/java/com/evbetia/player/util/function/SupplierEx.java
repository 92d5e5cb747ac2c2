package com.evbetia.player.util.function;

/**
 * A supplier that may throw E.
 */
public interface SupplierEx<T, E extends Throwable> {
    T get() throws E;
}
