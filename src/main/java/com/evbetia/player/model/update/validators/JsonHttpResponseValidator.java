package com.evbetia.player.model.update.validators;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Accepts a body that parses as JSON and, when a root key is given, is an object holding that key.
 * A body that does not parse may be a broken transfer and is retried; valid JSON of the wrong
 * shape is not.
 */
public class JsonHttpResponseValidator extends EmptyHttpResponseValidator {

    private final String rootKey;

    public JsonHttpResponseValidator(String rootKey) {
        this.rootKey = rootKey;
    }

    @Override
    public void validateBeforeCommit(File file) throws IOException {
        validateJson(parse(file));
    }

    protected void validateJson(JsonElement json) throws InvalidResponseException {
        if (rootKey != null && (!json.isJsonObject() || !json.getAsJsonObject().has(rootKey))) {
            throw new InvalidResponseException("response has no '" + rootKey + "' entry", false);
        }
    }

    private JsonElement parse(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new InvalidResponseException("response is not valid JSON", e, true);
        }
    }
}
