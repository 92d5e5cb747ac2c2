/*
 * Immutable pair of possibly null values with value equality, built on Objects.equal and
 * Objects.hashCode so null components are handled.
 */
package com.evbetia.player.util;

/**
 * Two values, read through the public fields.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are erased, so any Pair with equal components matches, whatever its
        // declared types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equal(first, p.first) && Objects.equal(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
