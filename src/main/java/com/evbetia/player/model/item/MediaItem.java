package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * An item showing one media file. The file is downloaded from mediaUrl into the content cache when
 * the item is first preloaded; it is not updated periodically.
 */
public abstract class MediaItem<M extends MediaItem<M>> extends PlaylistItem<M> implements IMediaFile {
    @Expose
    public String mediaUrl;

    @Override
    @SuppressWarnings("unchecked")
    public void preload(int order) {
        super.preload(order);
        if (getUpdateHandler() == null) {
            if (StringUtils.isEmpty(mediaUrl)) {
                setErrorText("no media URL for " + getDisplayName());
                return;
            }
            setUpdateHandler(new HttpBinaryUpdateHandler<>((M) this, mediaUrl,
                    "media/" + HttpBinaryUpdateHandler.createCacheName(mediaUrl), false, null));
        }
        runUpdate();
    }

    /**
     * The downloaded file, null until it is loaded.
     */
    @Override
    public File getMedia() {
        IUpdateHandler<M> handler = getUpdateHandler();
        return handler instanceof HttpBinaryUpdateHandler && handler.isLoadComplete()
                ? ((HttpBinaryUpdateHandler<M>) handler).getCacheFile() : null;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        snapshot.addElement(this);
    }
}
