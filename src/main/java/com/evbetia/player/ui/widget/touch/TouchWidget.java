/*
 * Turns touches on an empty view into one of the touch area's configured actions. The click
 * listener added at view creation calls onTouch. onTouch drops touches within TOUCH_REPEAT_MS of
 * the last accepted one, counts each accepted touch for getClickCount and dispatches on the action
 * name. Item actions go to the screen presenter; the others send an HTTP request or an event, open
 * a web popup or launch an app.
 */
package com.evbetia.player.ui.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.base.IClicksReporter;
import com.evbetia.player.ui.widget.touch.data.TouchWidgetActions;
import com.evbetia.player.util.time.TimeProvider;

import org.koin.java.KoinJavaComponent;

/**
 * Presenter of a touch area: an empty view that runs the area's action when touched. The creative
 * and slideshow actions act on the screen's rotation of items, the one slideshow of this player.
 */
public class TouchWidget extends ModelPresenterBase<TouchWidgetModel> implements IWidget<TouchWidgetModel>, IClicksReporter {

    /**
     * The down, move and up events of one touch all reach the view; within this time they count
     * as one touch.
     */
    private static final long TOUCH_REPEAT_MS = 1000;

    /**
     * Starts one window back so that a touch at elapsed time 0 already passes: 0 - (-1000) = 1000,
     * which meets the limit.
     */
    private long lastTouchTime = -TOUCH_REPEAT_MS;
    private int clickCount;

    private final ScreenPresenter screenPresenter;

    public TouchWidget(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
    }

    @Override
    protected IContainerView createPresenterView(IView parentView) {
        IContainerView view = super.createPresenterView(parentView);
        view.addOnClickListener(e -> onTouch());
        return view;
    }

    private boolean onTouch() {
        TouchWidgetModel model = getModel();
        // With no model, or with no effect configured, the touch is not consumed and false is
        // returned.
        if (model == null || !model.hasAnyEffect()) {
            return false;
        }
        long now = TimeProvider.elapsedRealtime();
        // For touches at 5000 and 5400 ms, the second comes 400 ms after the first, so it is
        // swallowed (still returning true) and not counted; a touch at 6000 ms passes.
        if (now - lastTouchTime >= TOUCH_REPEAT_MS) {
            lastTouchTime = now;
            // Counted before the action runs, so a touch whose action finds no target still
            // counts.
            clickCount++;
            switch (TouchWidgetActions.getTouchWidgetActionByActionName(model.action)) {
                case ACTION_CREATIVE:
                    // playItem returns false when the key names no creative on this screen; that
                    // case is only logged.
                    if (!screenPresenter.playItem(model.targetCreativeKey)) {
                        logWarning("touch: the screen has no creative " + model.targetCreativeKey);
                    }
                    break;
                case ACTION_SEND_HTTP_REQUEST:
                    // A new service is built for each accepted touch, with the event handler taken
                    // from Koin and the app's remote event property store.
                    new TouchHttpRequestService(KoinJavaComponent.get(EventsHandler.class),
                            AppContext.getInstance().getRemoteEventPropertiesStore()).performHttpRequest(model.getHttpRequestUrl());
                    break;
                case ACTION_SLIDESHOW_NEXT:
                    screenPresenter.showNextItem();
                    break;
                case ACTION_SLIDESHOW_PREVIOUS:
                    screenPresenter.showPreviousItem();
                    break;
                case ACTION_SLIDESHOW_PAUSE:
                    screenPresenter.holdItem(model.slideshowPauseDuration);
                    break;
                case ACTION_OPEN_WEB_PAGE:
                    // Only the URL is taken from the model's popup data; the other popup fields
                    // are passed as null.
                    Platform.UI.showWebPopup(getView(), new WebPopupData(model.getWebPopup().url, null, null, null));
                    break;
                case ACTION_SEND_EVENT:
                    model.sendEvent();
                    break;
                case ACTION_OPEN_APPLICATION:
                    if (!Platform.UI.openApplication(getView(), model.getOpenApplicationModel().packageName)) {
                        logWarning("touch: application " + model.getOpenApplicationModel().packageName + " is not installed");
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public int getClickCount() {
        return clickCount;
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> modelUpdate) {
        // nothing to draw
    }

    @Override
    public long getTransitionDuration() {
        return -1;
    }
}
