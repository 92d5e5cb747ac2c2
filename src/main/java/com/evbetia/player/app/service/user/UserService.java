package com.evbetia.player.app.service.user;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

import java.util.Collections;

/**
 * Sign-in state of the user against the content server. The session token is kept in memory and
 * belongs to the server it was obtained from.
 */
public class UserService extends AbstractHttpService {

    static final String LOGIN_PATH = "PlayerBackend/user/login";

    private final ListenerList<Runnable> loggedInListeners = new ListenerList<>();
    private final ListenerList<Runnable> loggedOutListeners = new ListenerList<>();

    private String userName;
    private String token;
    private String loginUrl;

    public UserService(IAppContext appContext) {
        super(appContext);
    }

    public boolean isLoggedIn() {
        return token != null;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Session token for the server's user requests; null when signed out.
     */
    public String getToken() {
        return token;
    }

    public ListenerList<Runnable> getLoggedInListeners() {
        return loggedInListeners;
    }

    public ListenerList<Runnable> getLoggedOutListeners() {
        return loggedOutListeners;
    }

    /**
     * Signs out when the server setting changed since the sign-in.
     */
    public void validateServer() {
        if (isLoggedIn() && !StringUtils.equals(loginUrl, appContext.getServerUrl(LOGIN_PATH))) {
            appContext.getLogger().info(this, "server changed, signing out " + userName);
            logout();
        }
    }

    /**
     * Checks user and password with the server. On success the user is signed in, the logged-in
     * listeners run and listener gets the user name; on failure listener gets the error.
     */
    public void login(String user, String password, IServiceResultListener<String> listener) {
        String url = appContext.getServerUrl(LOGIN_PATH);
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("password", password);
        runAsync(() -> requestJson(url, body, null).getAsJsonObject().get("token").getAsString(),
                Collections.singletonList(new IServiceResultListener<String>() {
                    @Override
                    public void onResult(AsyncRequestToken requestToken, String sessionToken) {
                        userName = user;
                        token = sessionToken;
                        loginUrl = url;
                        appContext.getLogger().info(UserService.this, "signed in " + user);
                        listener.onResult(requestToken, user);
                        for (Runnable loggedIn : loggedInListeners) {
                            loggedIn.run();
                        }
                    }

                    @Override
                    public void onError(AsyncRequestToken requestToken, Exception exception, String message) {
                        listener.onError(requestToken, exception, message);
                    }
                }));
    }

    public void logout() {
        userName = null;
        token = null;
        loginUrl = null;
        for (Runnable loggedOut : loggedOutListeners) {
            loggedOut.run();
        }
    }
}
