package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

/**
 * Properties of the user's profile on this player, such as the last selected screen.
 */
public class UserProfileProperties {

    private final IPropertyStore store;

    public UserProfileProperties(IPropertyStore store) {
        this.store = store;
    }

    public String getString(String key) {
        return store.getString(key);
    }

    public void putString(String key, String value) {
        store.putString(key, value);
    }
}
