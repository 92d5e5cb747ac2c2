/*
 * Validator whose three checks do nothing, so every download passes; subclasses override only the
 * stage they need, as the JSON validators do with the commit check.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Accepts every response.
 */
public class EmptyHttpResponseValidator implements IHttpResponseValidator {

    @Override
    public void validateBeforeConnect(String cacheKey, String cacheKeySize) {
    }

    @Override
    public void validateAfterConnect(HttpURLConnection conn, String cacheKey, String cacheKeySize) {
    }

    @Override
    public void validateBeforeCommit(File file) throws IOException {
    }
}
