/*
 * Reads and writes one named SharedPreferences file. Every read goes through getAll, so each typed
 * getter sees whatever type was stored and converts it, falling back to the default when the key
 * is absent or the value is unusable. Every write is an apply on a fresh lookup of the file.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in a SharedPreferences file, opened in multi-process mode on every access like
 * the settings screen does, so values written by another process are seen. A value may be stored
 * as text (preference entries, server configuration) or typed (the put methods); the getters
 * read either form.
 */
public class AndroidPropertyStore implements IPropertyStore {

    private final Context context;
    private final String prefsName;

    public AndroidPropertyStore(Context context, String prefsName) {
        // Keeps the application context when there is one, so this field does not hold a
        // shorter-lived context such as an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefsName = prefsName;
    }

    @SuppressWarnings("deprecation")
    SharedPreferences getPreferences() {
        // MODE_MULTI_PROCESS is deprecated, hence the suppression; the file is looked up again on
        // every call.
        return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    private Object get(String key) {
        return getPreferences().getAll().get(key);
    }

    public boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any text other than "true", in any case, gives false rather than the default; for
        // example " yes " gives false.
        return value instanceof String ? Boolean.parseBoolean(((String) value).trim()) : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // A stored long or float is narrowed; for example, 3.9f gives 3.
            return ((Number) value).intValue();
        }
        try {
            // Example: " 42 " gives 42, "4x" falls back to defValue, and a stored Boolean also
            // gives defValue.
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public float getFloat(String key, float defValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        Object value = get(key);
        // Any stored type is turned into text; for example, a Boolean true gives "true".
        return value != null ? value.toString() : defValue;
    }

    public void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background.
        getPreferences().edit().putString(key, value).apply();
    }
}
