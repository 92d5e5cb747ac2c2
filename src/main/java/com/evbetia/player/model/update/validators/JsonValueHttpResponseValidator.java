package com.evbetia.player.model.update.validators;

import com.google.gson.JsonElement;

/**
 * Like JsonHttpResponseValidator, and the root entry valueKey must also hold expectedValue; for
 * a screen, "screenKey" must name the screen that was asked for.
 */
public class JsonValueHttpResponseValidator extends JsonHttpResponseValidator {

    private final String valueKey;
    private final String expectedValue;

    public JsonValueHttpResponseValidator(String key, String valueKey, String expectedValue) {
        super(key);
        this.valueKey = valueKey;
        this.expectedValue = expectedValue;
    }

    @Override
    protected void validateJson(JsonElement json) throws InvalidResponseException {
        super.validateJson(json);
        JsonElement value = json.getAsJsonObject().get(valueKey);
        String actual = value != null && value.isJsonPrimitive() ? value.getAsString() : null;
        if (!expectedValue.equals(actual)) {
            throw new InvalidResponseException("response has '" + valueKey + "' " + actual + ", expected " + expectedValue, false);
        }
    }
}
