package com.evbetia.player.app.store;

/**
 * Persistent string values by key.
 */
public interface IPropertyStore {

    /**
     * The stored value, null when absent.
     */
    String getString(String key);

    /**
     * Stores the value; null removes the key.
     */
    void putString(String key, String value);
}
