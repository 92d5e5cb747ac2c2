package com.evbetia.player.model.widget.base;

/**
 * A model that renders the media handed to it by its owner rather than loading its own.
 */
public interface IRenderTargetModel {
    /**
     * @param mediaUrl URL of the media, null for none
     * @param id       id of the render data, unique within the target
     */
    void setRenderData(Object mediaUrl, String parentName, String mediaName, String id);
}
