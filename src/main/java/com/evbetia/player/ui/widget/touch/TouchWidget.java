package com.evbetia.player.ui.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.touch.data.TouchWidgetActions;
import com.evbetia.player.util.time.TimeProvider;

import org.koin.java.KoinJavaComponent;

/**
 * Presenter of a touch area: an empty view that runs the area's action when touched. This player
 * sends HTTP requests and events; the other actions are logged as unsupported.
 */
public class TouchWidget extends ModelPresenterBase<TouchWidgetModel> implements IWidget<TouchWidgetModel> {

    /**
     * The down, move and up events of one touch all reach the view; within this time they count
     * as one touch.
     */
    private static final long TOUCH_REPEAT_MS = 1000;

    private long lastTouchTime = -TOUCH_REPEAT_MS;

    @Override
    protected IContainerView createPresenterView(IView parentView) {
        IContainerView view = super.createPresenterView(parentView);
        view.addOnClickListener(e -> onTouch());
        return view;
    }

    private boolean onTouch() {
        TouchWidgetModel model = getModel();
        if (model == null || !model.hasAnyEffect()) {
            return false;
        }
        long now = TimeProvider.elapsedRealtime();
        if (now - lastTouchTime >= TOUCH_REPEAT_MS) {
            lastTouchTime = now;
            TouchWidgetActions action = TouchWidgetActions.getTouchWidgetActionByActionName(model.action);
            if (action == TouchWidgetActions.ACTION_SEND_HTTP_REQUEST) {
                new TouchHttpRequestService(KoinJavaComponent.get(EventsHandler.class),
                        AppContext.getInstance().getRemoteEventPropertiesStore()).performHttpRequest(model.getHttpRequestUrl());
            } else if (action == TouchWidgetActions.ACTION_SEND_EVENT) {
                model.setEvent();
            } else {
                logWarning("touch action " + model.action + " is not supported by this player");
            }
        }
        return true;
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
