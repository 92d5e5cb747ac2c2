/*
 * Maps the action strings stored in touch area content to enum constants that TouchWidget switches
 * on.
 */
package com.evbetia.player.ui.widget.touch.data;

/**
 * Actions of a touch area, by the name the content uses.
 */
public enum TouchWidgetActions {
    ACTION_CREATIVE("creative"),
    ACTION_SEND_HTTP_REQUEST("sendHttpRequest"),
    ACTION_SLIDESHOW_NEXT("slideshowNext"),
    ACTION_SLIDESHOW_PREVIOUS("slideshowPrevious"),
    ACTION_SLIDESHOW_PAUSE("slideshowPause"),
    ACTION_OPEN_WEB_PAGE("openWebPage"),
    ACTION_SEND_EVENT("sendEvent"),
    ACTION_OPEN_APPLICATION("openApplication");

    private final String actionName;

    TouchWidgetActions(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * null for a null or unknown name.
     */
    public static TouchWidgetActions getTouchWidgetActionByActionName(String actionName) {
        for (TouchWidgetActions action : values()) {
            // An exact, case-sensitive match on the stored name, so "SlideshowNext" is unknown; a
            // null argument never equals a name and so falls through to null.
            if (action.actionName.equals(actionName)) {
                return action;
            }
        }
        return null;
    }
}
