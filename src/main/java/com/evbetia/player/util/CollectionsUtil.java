/*
 * Static helpers that create empty ArrayLists and HashMaps, test a collection for null or
 * emptiness, and build a read-only set from varargs.
 */
package com.evbetia.player.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CollectionsUtil {

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    /**
     * True for null as well as for an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> Set<T> immutableSet(T... elements) {
        // Duplicates collapse, so immutableSet("a", "a") has size 1, and writing through the
        // returned set throws UnsupportedOperationException.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(elements)));
    }
}
