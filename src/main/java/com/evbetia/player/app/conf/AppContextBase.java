/*
 * Builds server URLs from the selected profile's base URL, and masks secrets in text shown on
 * screen. getServerUrl joins the trimmed base (trailing '/' removed) and a path. The playlist and
 * player-configuration URLs first encode their key as a single path segment and then pass through
 * getServerUrl.
 */
package com.evbetia.player.app.conf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Platform-neutral part of the app context: server URLs of the selected server profile and
 * messages safe for display.
 */
public abstract class AppContextBase implements IAppContext {

    private static final Pattern URL_CREDENTIALS = Pattern.compile("(\\w+://)[^/\\s@]+@");
    private static final Pattern URL_QUERY = Pattern.compile("(\\w+://[^\\s?#]*)\\?[^\\s#]*");

    /**
     * Tells loaders how to load.
     */
    public interface LoadContext {
        /**
         * true: use cached data without checking the network (during the first round).
         */
        boolean isOfflineIfCacheAvailable();
    }

    @Override
    public String getServerUrl(String path) {
        EnvProfileConf profile = getEnvConf().getProfileConf();
        String base = profile == null ? null : StringUtils.stripEnd(StringUtils.trimToNull(profile.preferenceValue), "/");
        return StringUtils.isEmpty(base) ? null : base + "/" + path;
    }

    @Override
    public String getScreenPlaylistUrl(String screenKey) {
        return getServerUrl("PlayerBackend/screen/" + encodePathSegment(screenKey));
    }

    @Override
    public String getPlayerConfUrl(String confKey) {
        return getServerUrl("PlayerBackend/playerconf/" + encodePathSegment(confKey));
    }

    @Override
    public String getSafeMessage(String text) {
        if (text == null) {
            return null;
        }
        String safe = URL_CREDENTIALS.matcher(text).replaceAll("$1***@");
        return URL_QUERY.matcher(safe).replaceAll("$1?***");
    }

    private static String encodePathSegment(String value) {
        try {
            // '/' becomes %2F, so a key stays one segment. URLEncoder writes a space as '+', and a
            // literal '+' is already %2B, so replacing '+' changes only spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
