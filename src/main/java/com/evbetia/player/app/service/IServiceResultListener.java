package com.evbetia.player.app.service;

/**
 * Receives the outcome of an asynchronous service request, on the UI thread.
 */
public interface IServiceResultListener<T> {

    void onResult(AbstractHttpService.AsyncRequestToken token, T result);

    void onError(AbstractHttpService.AsyncRequestToken token, Exception exception, String message);
}
