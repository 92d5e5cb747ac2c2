package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

import java.io.File;

/**
 * A video downloaded from a URL into the content cache (media of the same URL share the file).
 * The handler exists from the start, so listeners can be added before init.
 */
public class WebVideo extends ModelElement<WebVideo> implements IMediaFile {
    private final String parentName;
    private final CharSequence url;
    private final String mediaName;
    private final String id;
    private ModelElement<?> parent;

    public WebVideo(String parentName, CharSequence url, String mediaName, String id) {
        this.parentName = parentName;
        this.url = url;
        this.mediaName = mediaName;
        this.id = id;
        setUpdateHandler(new HttpBinaryUpdateHandler<>(this, url.toString(),
                "media/" + HttpBinaryUpdateHandler.createCacheName(url.toString()), false, null));
    }

    public CharSequence getUrl() {
        return url;
    }

    public ModelElement<?> getParent() {
        return parent;
    }

    /**
     * The model showing the video.
     */
    public void setParent(ModelElement<?> parent) {
        this.parent = parent;
    }

    /**
     * The downloaded file, null until it is loaded.
     */
    @Override
    public File getMedia() {
        HttpBinaryUpdateHandler<WebVideo> handler = (HttpBinaryUpdateHandler<WebVideo>) getUpdateHandler();
        return handler.isLoadComplete() ? handler.getCacheFile() : null;
    }

    /**
     * For example "Lobby: clip.mp4 (render.1)"; the parent's name stands in for a missing parent
     * name, and the URL for a missing media name.
     */
    @Override
    public String getDisplayName() {
        String parentLabel = parentName != null ? parentName : parent != null ? parent.getDisplayName() : null;
        return (parentLabel != null ? parentLabel + ": " : "") + (mediaName != null ? mediaName : url) + " (" + id + ")";
    }
}
