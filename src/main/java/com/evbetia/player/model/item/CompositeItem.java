/*
 * Builds a content item's widgets from its JSON list once, on first request, and forwards the
 * item's lifecycle to them. Preload starts the item and then initialises and updates each widget.
 * Loading counts as finished only when every widget and the item are. Retry, accessed-marking and
 * termination reach both. Every path goes through getWidgets, so whichever runs first triggers the
 * build.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;

import java.util.List;

/**
 * An item composed of widgets. It loads nothing itself; its widgets load their own content, and it
 * is loaded when they are.
 */
public class CompositeItem extends PlaylistItem<CompositeItem> {
    @Expose
    private List<JsonObject> widgets;
    private List<WidgetModel<?>> widgetModels;

    public CompositeItem() {
        setNotifyUpdateHandler();
    }

    @Override
    public Type getType() {
        return Type.CONTENT;
    }

    /**
     * The widgets, built from their JSON on first use; a video render widget is given the video of
     * its media URL to render.
     */
    public synchronized List<WidgetModel<?>> getWidgets() {
        if (widgetModels == null) {
            // Built under the object's lock, so concurrent first calls build the list once; later
            // calls return that same list.
            widgetModels = WidgetModel.fromJson(widgets, this);
            for (WidgetModel<?> widget : widgetModels) {
                if (widget instanceof VideoRenderWidgetModel) {
                    VideoRenderWidgetModel target = (VideoRenderWidgetModel) widget;
                    target.setRenderData(target.getMediaUrl(), getCreativeLabel(), null, getCreativeKey());
                }
            }
        }
        return widgetModels;
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        for (WidgetModel<?> widget : getWidgets()) {
            // Each widget receives the item's preload order before its update starts.
            widget.init(order);
            widget.runUpdate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        for (WidgetModel<?> widget : getWidgets()) {
            // Stops at the first unfinished widget; the item's own state is checked only once all
            // widgets are finished.
            if (!widget.isLoadingElementsFinished()) {
                return false;
            }
        }
        return super.isLoadingElementsFinished();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        for (WidgetModel<?> widget : getWidgets()) {
            widget.getLoadingElements(list);
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        // The non-short-circuit | runs both retries: when the widgets report true,
        // super.retryFailedDownloads still runs.
        return new IUpdateHandler.ListDownloadRetry().retryFailedDownloads(getWidgets()) | super.retryFailedDownloads();
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (WidgetModel<?> widget : getWidgets()) {
            widget.markAccessed();
        }
    }

    @Override
    public void terminate() {
        // Widgets are terminated before the item itself, the reverse of markAccessed, which marks
        // the item first.
        for (WidgetModel<?> widget : getWidgets()) {
            widget.terminate();
        }
        super.terminate();
    }
}
