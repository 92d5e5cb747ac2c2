package com.evbetia.player.model.widget.base;

/**
 * A model that renders media given at run time rather than in its own JSON.
 */
public interface IRenderTargetModel {
    /**
     * @param mediaUrl URL of the media, null for none
     * @param id       id of the render data, unique within the target
     */
    void setRenderData(Object mediaUrl, String parentName, String mediaName, String id);
}
