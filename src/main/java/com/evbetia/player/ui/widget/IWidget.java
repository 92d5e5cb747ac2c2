/*
 * Picks the presenter class for a widget model by the model's runtime type; only the touch
 * presenter receives the screen presenter, which its actions use to change the shown items.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.widget.base.render.VideoRenderWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;

/**
 * Presenter of a widget of a composite item.
 */
public interface IWidget<T extends ModelElement<T>> extends IModelPresenter<T> {

    /**
     * The presenter for a widget model built by WidgetModel.fromJson, on the screen of the given
     * presenter.
     */
    static IWidget<?> create(WidgetModel<?> model, ScreenPresenter screenPresenter) {
        // Tested before the plain video model, so a model that is an instance of both gets the
        // render presenter.
        if (model instanceof VideoRenderWidgetModel) {
            return new VideoRenderWidget();
        } else if (model instanceof VideoWidgetModel) {
            return new VideoWidget();
        } else if (model instanceof TwitterGroupWidgetModel) {
            return new SocialMediaGroupWidget<TwitterGroupWidgetModel>();
        } else if (model instanceof TouchWidgetModel) {
            return new TouchWidget(screenPresenter);
        }
        // Any other model type fails at once instead of returning null, and the message names the
        // widget.
        throw new IllegalArgumentException("no presenter for widget " + model.getDisplayName());
    }
}
