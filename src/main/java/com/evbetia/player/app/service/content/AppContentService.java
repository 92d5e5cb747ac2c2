/*
 * Fetches the signed-in user's screen list from the content server. listScreens builds the URL
 * from the configured server and reads the current session token from UserService, then hands the
 * JSON request to runAsync together with screenListListeners, which callers fill through
 * getScreenListListeners.
 */
package com.evbetia.player.app.service.content;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.UserService;

import org.koin.java.KoinJavaComponent;

import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;

/**
 * Reads the signed-in user's screens from the content server.
 */
public class AppContentService extends AbstractHttpService {

    static final String SCREENS_PATH = "PlayerBackend/user/screens";

    private final ListenerList<IServiceResultListener<List<ScreenEntity>>> screenListListeners = new ListenerList<>();
    /**
     * Koin resolves this only on the first getValue call, which is in listScreens.
     */
    private final Lazy<UserService> userService = KoinJavaComponent.inject(UserService.class);

    public AppContentService(IAppContext appContext) {
        super(appContext);
    }

    public ListenerList<IServiceResultListener<List<ScreenEntity>>> getScreenListListeners() {
        return screenListListeners;
    }

    /**
     * Fetches the screen list; it arrives on the screen list listeners.
     */
    public void listScreens() {
        String url = appContext.getServerUrl(SCREENS_PATH);
        // Read on each call, so a later sign-in or sign-out applies; it is null when signed out.
        String token = userService.getValue().getToken();
        runAsync(() -> Arrays.asList(GSON.fromJson(requestJson(url, null, token), ScreenEntity[].class)),
                screenListListeners);
    }
}
