package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * A response that a validator refused; shouldRetry tells whether downloading again may help.
 */
public class InvalidResponseException extends IOException {

    private final boolean retry;

    public InvalidResponseException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    public InvalidResponseException(String message, Throwable cause, boolean retry) {
        super(message, cause);
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
