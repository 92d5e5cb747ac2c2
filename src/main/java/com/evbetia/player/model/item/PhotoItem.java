package com.evbetia.player.model.item;

/**
 * An item showing an image.
 */
public class PhotoItem extends MediaItem<PhotoItem> {

    @Override
    public Type getType() {
        return Type.PHOTO;
    }
}
