package com.evbetia.player.model.widget.base;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.model.widget.touch.TemplateChangeListener;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A widget of a composite item: its place on the item (pixels), its touch settings and the item it
 * belongs to (its root).
 */
public abstract class WidgetModel<T extends WidgetModel<T>> extends ModelElement<T> {

    /**
     * Widget classes by the "type" of their JSON.
     */
    private static final Map<String, Class<? extends WidgetModel<?>>> TYPES = new HashMap<>();

    static {
        TYPES.put("video", VideoWidgetModel.class);
        TYPES.put("videoRender", VideoRenderWidgetModel.class);
        TYPES.put("twitter", TwitterGroupWidgetModel.class);
        TYPES.put("touch", TouchWidgetModel.class);
    }

    @Expose
    protected String widgetId;
    @Expose
    public float left;
    @Expose
    public float top;
    @Expose
    public float width;
    @Expose
    public float height;
    /**
     * Touch area over the widget, null for none.
     */
    @Expose
    public TouchData touch;

    private PlaylistItem<?> root;

    public String getWidgetId() {
        return widgetId;
    }

    public PlaylistItem<?> getRoot() {
        return root;
    }

    public void setRoot(PlaylistItem<?> root) {
        this.root = root;
    }

    /**
     * Fills the content-parameter placeholders of text from the player of the root item. The
     * listener hears of each later change of the result; the templates of the previous call, kept
     * in templates, are released first.
     */
    public String evaluateTemplate(String text, TemplateChangeListener listener, List<TemplateEngine.ITemplate> templates) {
        for (TemplateEngine.ITemplate template : templates) {
            template.release();
        }
        templates.clear();
        ScreenPlayerModel player = root.getPlayer();
        TemplateEngine.ITemplate template = new TemplateEngine(player.getContentParameters()).compile(text, listener);
        templates.add(template);
        return template.evaluate();
    }

    /**
     * Builds the widgets of a root item from their JSON, each as the class its "type" names;
     * widgets of another type are left out.
     */
    public static List<WidgetModel<?>> fromJson(List<JsonObject> widgets, PlaylistItem<?> root) {
        List<WidgetModel<?>> result = new ArrayList<>();
        if (widgets != null) {
            for (JsonObject json : widgets) {
                String type = json.has("type") ? json.get("type").getAsString() : null;
                Class<? extends WidgetModel<?>> widgetClass = TYPES.get(type);
                if (widgetClass == null) {
                    AppContext.logger().warn(root, "unsupported widget type '" + type + "'");
                    continue;
                }
                WidgetModel<?> widget = ScreenPlayerModel.SCREEN_GSON.fromJson(json, widgetClass);
                widget.setRoot(root);
                result.add(widget);
            }
        }
        return result;
    }
}
