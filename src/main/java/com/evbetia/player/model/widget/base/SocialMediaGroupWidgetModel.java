package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * A widget showing the latest posts of a social media feed, reloaded every reload interval.
 */
public abstract class SocialMediaGroupWidgetModel<T extends SocialMediaGroupWidgetModel<T>> extends WidgetModel<T> {
    /**
     * Posts to show, 0 for the default.
     */
    @Expose
    protected int maxEntries;
    /**
     * Seconds between reloads, 0 for none.
     */
    @Expose
    protected int reloadInterval;

    private volatile List<ISocialData> posts = Collections.emptyList();

    public int getMaxEntries() {
        return maxEntries;
    }

    public int getReloadIntervalMs() {
        return reloadInterval * 1000;
    }

    public List<ISocialData> getPosts() {
        return posts;
    }

    /**
     * Takes the posts to show; null (nothing new) keeps the current ones. The model's content update
     * follows from its handler.
     */
    public void updateMediaWidgets(List<ISocialData> posts) {
        if (posts != null) {
            this.posts = posts;
        }
    }

    /**
     * Folder of the widget's files in the content cache, ending with '/'.
     */
    protected abstract String getCachePrefix();

    /**
     * Name of the feed in labels, such as "Twitter".
     */
    protected abstract String getLabelPrefix();

    @Override
    public String getDisplayName() {
        return getWidgetId() != null ? getLabelPrefix() + " " + getWidgetId() : getLabelPrefix();
    }
}
