package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;

/**
 * An item playing a video.
 */
public class VideoItem extends MediaItem<VideoItem> {
    /**
     * 0..1; full volume when absent
     */
    @Expose
    public Float soundVolume;

    @Override
    public Type getType() {
        return Type.MOVIE;
    }

    public float getSoundVolume() {
        return soundVolume != null ? soundVolume : 1.0F;
    }
}
