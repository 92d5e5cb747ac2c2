package com.evbetia.player.model.item;

/**
 * An item that cannot be shown: the server sent it as an error, or its type is not supported.
 * It loads nothing; its error text, if any, is shown in its place.
 */
public class ErrorItem extends PlaylistItem<ErrorItem> {

    public ErrorItem() {
        setNotifyUpdateHandler();
    }

    @Override
    public Type getType() {
        return Type.ERROR;
    }
}
