package com.evbetia.player.model.update;

/**
 * Raised when downloaded data can not be applied to the model.
 */
public class UpdateException extends Exception {

    public UpdateException(String message) {
        super(message);
    }
}
