package com.evbetia.player.model.update;

/**
 * An HTTP status of 400 or above, with the response body the server sent along.
 */
public class HttpResultException extends Exception {

    private final int httpStatus;
    private final String errorData;

    public HttpResultException(int httpStatus, String message, String errorData) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorData = errorData;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * The response body, "" when the server sent none.
     */
    public String getErrorData() {
        return errorData;
    }
}
