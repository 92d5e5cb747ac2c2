/*
 * Describes what a touch area does when pressed: an action name plus the data that action needs,
 * such as a creative key, slideshow, web popup, event, application or HTTP request. update and
 * updateTouchData copy geometry from a base model and then the touch settings, and they decide
 * whether clicks are reported. hasAnyEffect checks whether the current action has enough data to
 * do anything. sendEvent posts the event to one or more player IPs on background threads.
 * getHttpRequestUrl evaluates the request URL as a template and dispatches a content update when
 * that template's data changes.
 */
package com.evbetia.player.model.widget.touch;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.TouchData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.base.IClicksReporter;
import com.evbetia.player.ui.widget.touch.data.TouchWidgetActions;
import com.evbetia.player.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {
    /**
     * Set by updateTouchData only when the touch data asks to report or aggregate clicks and the
     * widget implements IClicksReporter; otherwise it is null.
     */
    public IClicksReporter clicksReporter = null;

    /**
     * action presentation string
     */
    @Expose
    public String action = TouchWidgetActions.ACTION_CREATIVE.getActionName();

    @Expose
    public String targetCreativeKey;

    /**
     * Optional slideshow Id for action slideshow / creative
     */
    @Expose
    public String targetSlideshowId;

    @Expose
    public Long slideshowPauseDuration;

    @Expose
    public WebPopupProperties webPopup;

    /**
     * Event data to send
     */
    @Expose
    public TouchSendEventModel event;

    /**
     * open application data to send
     */
    @Expose
    public TouchOpenApplicationModel application;

    /**
     * External http request data
     */
    @Expose
    public TouchHttpRequestModel httpRequest;

    /**
     * Passed with changeListener to evaluateTemplate on every getHttpRequestUrl call, so the same
     * list and listener are reused across evaluations.
     */
    private List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);
    TemplateChangeListener changeListener = new TemplateChangeListener() {
        // Any change in template content dispatches UPDATE_CONTENT on this model.
        @Override
        protected void onContentChange(CharSequence newData) {
            TouchWidgetModel.this.dispatchUpdate(UpdateHandlerBase.UPDATE_CONTENT);
        }
    };

    public TouchWidgetModel() {
    }

    public TouchWidgetModel(TouchData data, WidgetModel<?> base, IWidget<?> widget) {
        update(data, base, widget);
    }

    /**
     * Geometry, order and root are copied only when a base is given; the touch data is applied
     * afterwards.
     */
    public void update(TouchData data, WidgetModel<?> base, IWidget<?> widget) {
        if (base != null) {
            this.height = base.height;
            this.width = base.width;
            this.left = base.left;
            this.top = base.top;
            this.setOrder(base.getOrder());
            setRoot(base.getRoot());
        }
        updateTouchData(data,widget);
    }

    public void updateTouchData(TouchData data,IWidget<?> widget){
        if (data != null) {
            this.action = data.action;
            this.targetCreativeKey = data.targetCreativeKey;
            this.targetSlideshowId = data.targetSlideshowId;
            this.slideshowPauseDuration = data.slideshowPauseDuration;
            this.webPopup = data.webPopup;
            this.event = data.event;
            this.application = data.application;
            this.httpRequest = data.httpRequest;
        } else {
            this.targetSlideshowId = null;
            this.targetCreativeKey = null;
            this.action = null;
        }

        // For example, reportClicks true with a widget that implements IClicksReporter sets the
        // reporter; the same data with a widget that does not implement it leaves the reporter
        // null.
        if (data == null || (!data.reportClicks && !data.aggregateClicks) || !(widget instanceof IClicksReporter)) {
            clicksReporter = null;
        } else {
            clicksReporter = (IClicksReporter) widget;
        }
    }

    public boolean hasAnyEffect() {
        // If the action name maps to no TouchWidgetActions value, the result is false even when a
        // clicks reporter is set.
        final TouchWidgetActions action = TouchWidgetActions.getTouchWidgetActionByActionName(this.action);
        if (action != null) {
            if (action == TouchWidgetActions.ACTION_CREATIVE && StringUtils.isNotBlank(this.targetCreativeKey)) {
                return true;
            } else if (action == TouchWidgetActions.ACTION_SEND_HTTP_REQUEST
                    && this.httpRequest != null && StringUtils.isNotBlank(this.httpRequest.url)) {
                return true;
            } else if (action == TouchWidgetActions.ACTION_SLIDESHOW_NEXT
                    || action == TouchWidgetActions.ACTION_SLIDESHOW_PREVIOUS
                    || action == TouchWidgetActions.ACTION_SLIDESHOW_PAUSE) {
                return true;
            } else if (action == TouchWidgetActions.ACTION_OPEN_WEB_PAGE
                    && getWebPopup() != null) {
                return true;
            } else if (action == TouchWidgetActions.ACTION_SEND_EVENT
                    && getSendEventModel() != null) {
                return true;
            } else if (action == TouchWidgetActions.ACTION_OPEN_APPLICATION
                    && getOpenApplicationModel() != null) {
                return true;
            }
            //check for clicks
            else if (this.clicksReporter != null) {
                return true;
            }
        }
        return false;
    }

    public void sendEvent() {
        // Requires event to be set. A non-empty playerIps list takes precedence over the single
        // playerIp; with neither, only an error is logged.
        if (CollectionsUtil.isEmpty(event.getPlayerIps())) {
            if (!StringUtils.isEmpty(event.getPlayerIp())) {
                sendEventByIp(event.getPlayerIp());
            } else {
                AppContext.logger().error(this, "setEvent error: ip is empty");
            }

        } else {
            for (final String playerIp : event.getPlayerIps()) {
                sendEventByIp(playerIp);
            }
        }
    }

    public String getHttpRequestUrl() {
        if (httpRequest != null) {
            return evaluateTemplate(httpRequest.url, changeListener, templates);
        }
        return null;
    }

    public WebPopupProperties getWebPopup() {
        // A popup whose url is blank counts as absent, so ACTION_OPEN_WEB_PAGE has an effect only
        // when a URL is present.
        return webPopup != null && !StringUtils.isBlank(webPopup.url) ? webPopup : null;
    }

    public TouchSendEventModel getSendEventModel() {
        return event;
    }

    public TouchOpenApplicationModel getOpenApplicationModel() {
        return application;
    }

    private void sendEventByIp(final String playerIp) {
        // Each IP gets its own single-thread executor, so requests to several players run in
        // parallel and the caller does not wait for them.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final HttpUpdateHandlerLoader httpUpdateHandlerLoader = new HttpUpdateHandlerLoader();
            final TouchSendEventIHttpConnectionHandler touchSendEventIHttpConnectionHandler = new TouchSendEventIHttpConnectionHandler(TouchWidgetModel.this.event);
            final NotifyUpdateHandler notifyUpdateHandler = new NotifyUpdateHandler<>(TouchWidgetModel.this);
            final String url = event.getPlayerFullUrl(playerIp);
            // The IP is part of the tag, which keeps the loads to different players apart.
            final String tag = "touchWidgetModel.sendEvent." + playerIp;
            try {
                httpUpdateHandlerLoader.loadData(notifyUpdateHandler, url, tag, touchSendEventIHttpConnectionHandler, null);
            } catch (IOException | InterruptedException e) {
                AppContext.logger().error(this, "sendEventByIp error:", e);
            }
        });
        // the executor's thread ends once the request is done
        executor.shutdown();
    }
}
