package com.evbetia.player.platform;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;

/**
 * Access from platform code to the native objects behind the platform-neutral views.
 */
public class PlatformImpl {

    /**
     * @return the android.view.View behind the view
     */
    public static Object convertView(IView view) {
        return ((ViewBridge) view).getView();
    }
}
