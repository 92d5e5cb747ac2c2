package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for an item composed of widgets. The item holds no content of its own: its view is
 * the presenter container holding each widget's view at the widget's place (with a touch area
 * over a widget that has touch settings), and the base presenter's overlays.
 */
public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> {

    private final List<IWidget<?>> widgets = new ArrayList<>();

    public CompositeItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends CompositeItem> modelUpdate) {
        if (getModel() != getOldModel()) {
            for (WidgetModel<?> model : getModel().getWidgets()) {
                IWidget<?> widget = addWidget(IWidget.create(model, screenPresenter), model);
                if (model.touch != null) {
                    addWidget(new TouchWidget(screenPresenter), new TouchWidgetModel(model.touch, model, widget));
                }
            }
        }
    }

    private IWidget<?> addWidget(IWidget<?> widget, WidgetModel<?> model) {
        IView view = widget.createModelView(getPresenterView(), model);
        view.setPosition(model.left, model.top);
        view.setDimensions(model.width, model.height);
        getPresenterView().addView(view);
        widgets.add(widget);
        return widget;
    }

    @Override
    public void start() {
        super.start();
        for (IWidget<?> widget : widgets) {
            widget.start();
        }
    }

    @Override
    public void stop() {
        for (IWidget<?> widget : widgets) {
            widget.stop();
        }
        super.stop();
    }

    @Override
    public void destroy() {
        for (IWidget<?> widget : widgets) {
            widget.destroy();
        }
        widgets.clear();
        super.destroy();
    }
}
