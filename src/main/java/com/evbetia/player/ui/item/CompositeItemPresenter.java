package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.TimeCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter for an item composed of widgets. The item holds no content of its own: its view is
 * the presenter container holding each widget's view at the widget's place (with a touch area
 * over a widget that has touch settings), and the base presenter's overlays.
 * When it stops, the play of each widget is reported, with the touches of its touch area.
 */
public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> {

    private final List<IWidget<?>> widgets = new ArrayList<>();
    private final Map<WidgetModel<?>, TouchWidgetModel> touchAreas = new HashMap<>();
    private final TimeCounter playCounter = new TimeCounter();

    public CompositeItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends CompositeItem> modelUpdate) {
        if (getModel() != getOldModel()) {
            for (WidgetModel<?> model : getModel().getWidgets()) {
                addWidget(IWidget.create(model, screenPresenter), model);
                if (model.touch != null) {
                    TouchWidget touchWidget = new TouchWidget(screenPresenter);
                    TouchWidgetModel touchArea = new TouchWidgetModel(model.touch, model, touchWidget);
                    addWidget(touchWidget, touchArea);
                    touchAreas.put(model, touchArea);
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
        playCounter.start();
        super.start();
        for (IWidget<?> widget : widgets) {
            widget.start();
        }
    }

    @Override
    public void stop() {
        playCounter.end();
        reportPlay();
        for (IWidget<?> widget : widgets) {
            widget.stop();
        }
        super.stop();
    }

    /**
     * Reports the ended play of each widget, as VideoItemPresenter reports an item's play.
     */
    private void reportPlay() {
        CompositeItem item = getModel();
        if (playCounter.getCount() > 0 && screenPresenter != null) {
            ImpressionData impressionData = item.getImpressionData();
            impressionData.enablePlayCount(isPlayReportEnabled());
            if (impressionData.isReportingEnabled()) {
                for (WidgetModel<?> widget : item.getWidgets()) {
                    TouchWidgetModel touchArea = touchAreas.get(widget);
                    int clicks = touchArea != null && touchArea.clicksReporter != null ? touchArea.clicksReporter.getClickCount() : 0;
                    screenPresenter.reportWidgetPlay(item.getPlaylistKey(), item.getMediaKey(), widget.getWidgetId(), widget.getDisplayName(),
                            (int) widget.width, (int) widget.height, playCounter.getTotalTime(), playCounter.getCount(), clicks, impressionData);
                }
            }
        }
        playCounter.reset();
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
