/*
 * Fetches posts from the Twitter API and feeds them to the social-media group widget. It runs a
 * search when query is set and reads the user timeline otherwise. init builds the request and its
 * URL, then sets up an HttpBinaryUpdateHandler that downloads JSON into a cache file and adds an
 * OAuth Authorization header to each connection. On success the handler calls updateTwitter, which
 * reparses the cache file only when its modification time has changed. HTTP error replies stretch
 * the reload interval to two minutes for rate-limit replies and to one hour otherwise, and a later
 * non-initial successful load restores the normal interval. url, cacheName and oauthBuilder are
 * set only in init, so init must run before any load.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TwitterGroupWidgetModel extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {
    String url;
    String cacheName;
    OAuthParamBuilder oauthBuilder;
    TwitterApi.TwitterRequest request;
    private String cachePrefix;

    @Expose
    protected TwitterTokenData tokenData;
    @Expose
    //value added to the url
    protected String query;

    TwitterApi twitterApi = new TwitterApi();

    /**
     * isUpdateThrottled is true while the reload interval is stretched after an error, and
     * throttleElapsedTime records when that began. Both are reset by the next non-initial
     * successful load.
     */
    volatile boolean isUpdateThrottled = false;
    volatile long throttleElapsedTime = 0;
    /**
     * 1000 * 60 * 2 = 120000 ms.
     */
    final int RATE_THROTTLE_DELAY = 1000 * 60 * 2; /*2 minutes*/
    /**
     * -1 differs from any file time, including the 0 that File.lastModified returns for a missing
     * file, so the first check always parses.
     */
    long contentLastModified = -1;

    /**
     * Passed to OAuthParamBuilder only when debug logging is on for this model; otherwise null is
     * passed.
     */
    String[] valkeys = new String[]{"VALKEY_PLACEHOLDER_1", "VALKEY_PLACEHOLDER_2",
            "VALKEY_PLACEHOLDER_3", "VALKEY_PLACEHOLDER_4", "VALKEY_PLACEHOLDER_5"};

    public TwitterGroupWidgetModel() {
        request = new TwitterApi.TwitterRequest();
    }

    @Override
    public void init(int order) {
        // not reinitalizing twice
        if (isInitialized()) {
            return;
        }

        // twitter.enabled defaults to true. When it is false, only the error text is set and no
        // update handler is created.
        if (!appContext.getEnvConf().getBool("twitter.enabled", true)) {
            setErrorText("Twitter is not supported in this version, please upgrade player");
            return;
        }

        // A failure while building the request returns before super.init and before any update
        // handler is created.
        try {
            if (!StringUtils.isEmpty(query)) {
                twitterApi.search(query, getMaxEntries(), request);
            } else {
                twitterApi.getUserTimeline(getMaxEntries(), request);
            }
            request.initToken(tokenData);
            url = request.getUrl();
        } catch (Exception e) {
            setErrorText("Authorization failed");
            return;
        }

        super.init(order);

        oauthBuilder = new OAuthParamBuilder(appContext, new int[]{
                0, 0, 0, 0, 0
        }, appContext.getLogger().isDebug(this) ? valkeys : null);

        // Must follow the assignment of url, because getCachePrefix builds its prefix from url.
        // For widget id 7, the name has the form "twitter/7.<name from url>/twitter.json".
        cacheName = getCachePrefix() + "twitter.json";

        final HttpBinaryUpdateHandler updateHandler
                = new HttpBinaryUpdateHandler<TwitterGroupWidgetModel>(this, url, cacheName, true,
                new JsonHttpResponseValidator(null)) {
            @Override
            protected boolean onLoadError(Exception e) {
                // Load failures go to onTwitterLoadError, which may stretch the reload interval.
                onTwitterLoadError(e);
                return false;
            }

        };
        setUpdateHandler(updateHandler);
        this.setUpdateInterval(getReloadIntervalMs());

        updateHandler.setOnLoadSuccessHandler(new TwitterUpdateHandler());
        // With retries off, a failed download waits for the next interval, which
        // onTwitterLoadError may already have lengthened.
        updateHandler.setRetryDownloadsEnabled(false);
        updateHandler.setConnInitializer(new IHttpConnHandler() {
            @Override
            public void initConnection(final HttpURLConnection conn) throws IOException {
                initTwitterConnection(conn);
            }

            @Override
            public boolean onResponse(final HttpURLConnection conn) throws IOException {
                // no need to handle response
                return false;
            }
        });
    }

    private void onTwitterLoadError(Exception e) {
        if (e instanceof HttpResultException || e.getCause() instanceof HttpResultException) {
            // The HttpResultException may be the error itself or its cause, as with the
            // IOException that initTwitterConnection throws.
            HttpResultException httpError = (HttpResultException) (e.getCause() instanceof HttpResultException ? e.getCause() : e);
            // Throttling applies only to non-OK statuses and only when periodic reloads are on
            // (interval > 0).
            if (httpError.getHttpStatus() != HttpURLConnection.HTTP_OK && getReloadIntervalMs() > 0) {
                final int RATE_ERR_DELAY = 1000 * 60 * 60 /*1hour*/;
                int errorDelay = RATE_ERR_DELAY;

                // The text "rate" in the error data or the message selects the two-minute delay;
                // any other error keeps the one-hour delay.
                if (httpError.getErrorData().toLowerCase(Locale.US).contains("rate")
                        || (httpError.getMessage() != null && httpError.getMessage().toLowerCase(Locale.US).contains("rate"))
                        ) {
                    errorDelay = RATE_THROTTLE_DELAY;
                    if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
                        logDebug("twitter response rate limit, throttling frequency to " + RATE_THROTTLE_DELAY +
                                " (" + httpError.getErrorData() + ")");
                    }
                } else if (getReloadIntervalMs() < RATE_ERR_DELAY) {
                    logDebug("twitter response error, throttling frequency to 1 hour (" + httpError.getErrorData() + ")");
                }

                // The interval is only ever lengthened. For example, a 60000 ms interval with a
                // rate error restarts at 120000 ms, while a 300000 ms interval is left unchanged.
                if (getReloadIntervalMs() < errorDelay) {
                    getUpdateHandler().restartUpdateInterval(errorDelay);
                    isUpdateThrottled = true;
                    throttleElapsedTime = TimeProvider.elapsedRealtime();
                }
            }
        }
    }

    private void initTwitterConnection(final HttpURLConnection conn) throws IOException {
        String authHeader = null;
        try {
            // The full request URL is signed with the token. Any failure becomes an IOException
            // wrapping a 403 HttpResultException.
            authHeader = oauthBuilder.buildOAuthHeader(conn.getURL().toString(), tokenData.getToken());
        } catch (Exception e) {
            throw new IOException(new HttpResultException(HttpURLConnection.HTTP_FORBIDDEN, "authorization error", ""));
        }
        conn.addRequestProperty("Authorization", authHeader);
    }

    private String getUrl() {
        return url;
    }

    /**
     * Static, so it reaches the model through the update handler instead of holding a reference of
     * its own.
     */
    public static class TwitterUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterGroupWidgetModel> {
        @Override
        public void onLoadSuccess(final HttpBinaryUpdateHandler<TwitterGroupWidgetModel> updateHandler, final boolean isModified, final boolean isInitial) throws UpdateException {
            // isInitial is passed as the force flag, so the first load never clears throttling.
            updateHandler.getModel().updateTwitter(isInitial);
        }
    }

    private void updateTwitter(final boolean isForceUpdate) {
        // A successful non-initial load after throttling restores the configured reload interval.
        if (isUpdateThrottled && !isForceUpdate) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleElapsedTime = 0;
        }

        // loadTwitter returns null when the file has not changed or parsing failed.
        updateMediaWidgets(loadTwitter());
    }

    private List<ISocialData> loadTwitter() {
        // The read lock is held while the file time is checked and the file is parsed, and the
        // finally block releases it.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File cacheFile = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
            boolean needUpdate = false;
            if (cacheFile.lastModified() != this.contentLastModified) {
                needUpdate = true;
                this.contentLastModified = cacheFile.lastModified();
            }

            if (needUpdate) {
                return parseTwitter(cacheFile);
            }

        } catch (final Throwable e) {
            logError("error parsing twitter", e);
            dispatchFailure("error parsing twitter", e);
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return null;
    }

    private List<ISocialData> parseTwitter(final File file) throws SAXException, IOException {
        int maxEntries = getMaxEntries();
        logDebug("parsing twitter from " + getUrl());
        final List<TwitterEntry> posts = request.parseResult(file, maxEntries);

        final List<ISocialData> res;
        final int DEFAULT_POST_COUNT = 10;
        // at most 20 entries are taken
        final int limit = maxEntries > 0 ? Math.min(maxEntries, 20) : DEFAULT_POST_COUNT;
        final int size = Math.min(posts.size(), limit);
        res = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            res.add(posts.get(i));
        }

        logDebug("done parsing twitter from " + getUrl());
        return res;
    }

    @Override
    protected String getCachePrefix() {
        // Computed once from url, so the first call must come after init sets url; later changes
        // to url do not alter the prefix.
        if (cachePrefix == null) {
            cachePrefix = ("twitter/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(url) + "/");
        }
        return cachePrefix;
    }

    @Override
    protected String getLabelPrefix() {
        return "Twitter";
    }

}
