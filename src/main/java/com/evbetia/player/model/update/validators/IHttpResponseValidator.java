package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks a download at its three stages: before the request, once the response headers are in,
 * and before the downloaded file replaces the cached one.
 */
public interface IHttpResponseValidator {

    void validateBeforeConnect(String cacheKey, String cacheKeySize) throws IOException;

    void validateAfterConnect(HttpURLConnection conn, String cacheKey, String cacheKeySize) throws IOException;

    void validateBeforeCommit(File file) throws IOException;
}
