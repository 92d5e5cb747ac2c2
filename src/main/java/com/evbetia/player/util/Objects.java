/*
 * Null-safe equality, array-based hashing and a builder for "Name{key=value, ...}" strings, where
 * fields appear in call order and the brace closes only in toString.
 */
package com.evbetia.player.util;

import java.util.Arrays;

/**
 * equals/hashCode/toString helpers.
 */
public class Objects {

    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal through ==, and a null a against a non-null b gives false without
        // calling equals.
        return a == b || (a != null && a.equals(b));
    }

    public static ToStringHelperWrapper toStringHelper(Object self) {
        return new ToStringHelperWrapper(self.getClass().getSimpleName());
    }

    /**
     * Builds "Name{key=value, key=value}".
     */
    public static class ToStringHelperWrapper {
        private final StringBuilder builder;
        private boolean first = true;

        ToStringHelperWrapper(String name) {
            builder = new StringBuilder(name).append('{');
        }

        public ToStringHelperWrapper add(String name, Object value) {
            if (!first) {
                builder.append(", ");
            }
            // The first add writes no separator, so add("x", 1).add("y", null) yields "Name{x=1,
            // y=null}".
            first = false;
            builder.append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return builder.toString() + '}';
        }
    }
}
