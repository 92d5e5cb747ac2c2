package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties that came with the last remote event, such as "sounds" for a popup. A string or other
 * primitive is kept as its text, an array or object as its JSON text.
 */
public class RemoteEventPropertiesStore {
    private volatile Map<String, String> eventProperties;

    public void onRemoteEventReceived(JsonObject eventData) {
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : eventData.entrySet()) {
            JsonElement value = entry.getValue();
            properties.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? null : value.toString());
        }
        eventProperties = Collections.unmodifiableMap(properties);
    }

    /**
     * Null until the first event arrives.
     */
    public Map<String, String> getEventProperties() {
        return eventProperties;
    }
}
