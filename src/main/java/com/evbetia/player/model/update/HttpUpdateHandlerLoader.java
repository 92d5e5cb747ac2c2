/*
 * Downloads a URL into a content-cache entry for an update handler, streaming into a ".part" file
 * and renaming it over the cached file only after every check passes. A retry loop reconnects on
 * 5xx responses or a premature EOF. A 304 response keeps the existing cache. Progress, size,
 * cancellation and failure are reported through the handler. A pluggable validator is called
 * before connecting, after connecting, and before commit, and a retryable validation failure
 * restarts the whole load.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Keeps no fields; all state of a load lives in local variables of loadData, so each call is
 * independent apart from the shared cache locks.
 */
public class HttpUpdateHandlerLoader extends Loggable {

    public void loadData(final UpdateHandlerBase<?> handler, final String url, final String cacheKey,
                         final IHttpConnHandler connHandler, final IHttpResponseValidator responseValidator)
            throws IOException, InterruptedException {
        // Defaults to 3 validation retries, so a load runs at most 4 times when the validator
        // keeps asking for a retry.
        loadData(handler, url, cacheKey, connHandler, responseValidator, 3);
    }

    public void loadData(final UpdateHandlerBase<?> handler, final String url, final String cacheKey,
                         final IHttpConnHandler connHandler, final IHttpResponseValidator responseValidator, final int maxRetry)
            throws IOException, InterruptedException {

        final Platform platform = Platform.INSTANCE;
        platform.setThreadTrafficStatsTag(5);

        // A negative progress value is raised to 0 before the download starts; a non-negative
        // value is left as it is.
        if (handler.getLoadProgress() < 0) {
            handler.setLoadProgress(0);
        }

        // With a null validator, EmptyHttpResponseValidator is used, and the recursive retry
        // passes this resolved validator on.
        final IHttpResponseValidator actualResponseValidator = responseValidator != null ? responseValidator :
                new EmptyHttpResponseValidator();

        try {
            final IAppContext appContext = AppContext.getInstance();
            final IContentCacheManager cacheManager = appContext.getCacheManager();
            // Both helper keys are derived from cacheKey by suffix, for example "feed" gives
            // "feed.part" and "feed.size".
            final String cacheKeyTmp = cacheKey + ".part";
            final String cacheKeySize = cacheKey + ".size";

            File cacheFileTmp = cacheManager.getCachedFile(cacheKeyTmp);
            final File cacheFile = cacheManager.getCachedFile(cacheKey);

            final long notModifiedSince = handler.getNotModifiedSince();

            // The temp-key write lock is taken before the try and released only in its finally, so
            // it is held for the whole attempt, including the retry sleeps.
            cacheManager.lockWrite(cacheKeyTmp);

            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;

            // Starting at 500 makes the retry loop's condition true on entry, so at least one
            // connection is always opened.
            int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            long modifiedTimestamp = 0;
            URL targetURL = null;
            Exception exception = null;
            boolean downloadFailed = true;
            try {
                actualResponseValidator.validateBeforeConnect(cacheKey, cacheKeySize);

                // The timestamp stays 0 when no cached file exists, and 0 suppresses the
                // If-Modified-Since header below.
                if (cacheFile.exists()) {
                    modifiedTimestamp = cacheManager.getModifiedTimestamp(cacheKey);
                }

                // retry while the server answers with 5xx or the connection ends prematurely
                for (int i = 0; i <= 5 && responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR; i++) {

                    // The first two attempts run back to back; from the third on, the wait is i
                    // seconds capped at 3, so i=2 waits 2000 ms (20 slices of 100 ms) and i=3 to
                    // i=5 wait 3000 ms each. Each slice checks for cancellation.
                    if (i > 1) {
                        int sleepTime = i * 1000;
                        sleepTime = Math.min(sleepTime, 3000);
                        for (int j = 0; j * 100 < sleepTime; j++) {
                            if (handler.isTerminated()) {
                                throw new InterruptedException("download has been canceled");
                            }
                            Thread.sleep(100);
                        }
                    }

                    // Each retry drops the previous connection before a new one is opened; the
                    // last connection is kept for reading and closed in the finally.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // The force-reload marker is removed from the requested URL, while the
                    // unmodified url is still checked below to decide on the conditional header.
                    String urlStr = removeForceRedirectRefreshParameter(url);
                    targetURL = new URL(urlStr);
                    conn = Http.openConnection(targetURL);
                    platform.setThreadTrafficStatsTag(8);
                    conn.setConnectTimeout(appContext.getConnectionTimeout());
                    conn.setReadTimeout(appContext.getReadTimeout());
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", appContext.getUserAgentString());

                    // If the custom TLS factory cannot be built, the error is only logged and the
                    // connection keeps its default socket factory.
                    if (conn instanceof HttpsURLConnection) {
                        try {
                            HttpsURLConnection secureURLConnection = (HttpsURLConnection) conn;
                            secureURLConnection.setSSLSocketFactory(new TLSSocketFactory());
                        } catch (KeyManagementException | NoSuchAlgorithmException e) {
                            logError("set custom SSLSocketFactory", e);
                        }
                    }

                    // if date was supplied and url has no force reload parameter
                    if (modifiedTimestamp > 0 && !urlContainsForceReloadParameter(url)) {
                        // send If-Modified-Since header to server
                        conn.setIfModifiedSince(modifiedTimestamp);
                    }
                    // The connection handler can adjust the connection after all defaults are set,
                    // so its settings take precedence.
                    if (connHandler != null) {
                        connHandler.initConnection(conn);
                    }

                    try {
                        if (handler.isTerminated()) {
                            throw new InterruptedException("download has been canceled");
                        }
                        logDebug("opening connection to " + url);
                        conn.connect();
                        // A failed first read of the status code is retried once; a second failure
                        // leaves this block, and only an EOFException is turned into a retryable
                        // 500.
                        try {
                            responseCode = conn.getResponseCode();
                        } catch (final Exception e) {
                            responseCode = conn.getResponseCode();
                        }
                        exception = null;
                    } catch (EOFException e) {
                        exception = e;
                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                }
                if (conn == null) {
                    throw new RuntimeException();
                }
                // Reached for any 4xx, and also for a 5xx that remained after all six attempts.
                if (conn != null && exception == null && responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("error ").append(responseCode);
                    StringBuilder response = new StringBuilder();
                    // The body is only diagnostic: a null error stream makes the reader
                    // constructor throw, and that failure is swallowed, leaving the body empty.
                    try {
                        // first try error stream, then input stream
                        try {
                            in = conn.getErrorStream();
                        } catch (final Exception e) {
                            in = conn.getInputStream();
                        }

                        try {
                            InputStreamReader reader = new InputStreamReader(in);
                            BufferedReader responseReader = new BufferedReader(reader);
                            String responseLine = responseReader.readLine();
                            while (responseLine != null) {
                                response.append(responseLine);
                                responseLine = responseReader.readLine();
                            }

                        } catch (final Exception e) {
                            // response body is optional
                        }
                    } catch (Exception e) {
                        // no response body available
                        in = null;
                    }
                    // The status and the collected body travel in the exception, which is then
                    // rethrown as an IOException below.
                    exception = new HttpResultException(responseCode, msg.toString(), response.toString());
                }
                if (exception != null) {
                    if (exception instanceof IOException) {
                        throw (IOException) exception;
                    } else if (exception instanceof HttpResultException) {
                        String msg = "HTTP error: " + ((HttpResultException) exception).getHttpStatus();
                        throw new IOException(msg, exception);
                    }
                    throw new IOException(exception.getMessage(), exception);
                }

                // Server time is taken from the response Date header only once, while none is
                // known yet, and only for hosts ending in either of the two listed suffixes.
                if (!TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime() &&
                        (targetURL.getHost().endsWith("onsignage.com") || targetURL.getHost().endsWith("evbetia.com"))) {
                    long time = conn.getDate();
                    TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(time);
                }

                if (connHandler != null) {
                    connHandler.onResponse(conn);
                }
                // On 304 nothing is downloaded: load size and progress are both set to the cached
                // file's length, so the handler sees a finished load.
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                    // HTTP_NOT_MODIFIED => use cached version
                    logDebug("HTTP_NOT_MODIFIED, skip " + url);
                    if (notModifiedSince > modifiedTimestamp) {
                        // update source reports a newer timestamp, so keep it
                        cacheManager.setModifiedTimestamp(cacheKey, notModifiedSince);
                    }

                    final long progress = cacheFile.length();
                    handler.setLoadSize(progress);
                    handler.setLoadProgress(progress);
                    handler.dispatchProgress(progress);
                    downloadFailed = false;

                } else {

                    // getContentLength returns -1 when the length is unknown, so the load size
                    // starts as -1 in that case.
                    final int contentLength = conn.getContentLength();
                    final long contentSize = contentLength;
                    handler.setLoadSize(contentSize);

                    in = conn.getInputStream();
                    in = new BufferedInputStream(in, 16384);

                    long totalRead = 0;
                    logDebug("reading data from " + url);
                    if (!cacheFileTmp.getParentFile().exists()) {
                        cacheFileTmp.getParentFile().mkdirs();
                    }

                    // Runs before the temp file is opened, so a rejected response leaves no
                    // partial file behind.
                    actualResponseValidator.validateAfterConnect(conn, cacheKey, cacheKeySize);

                    out = new FileOutputStream(cacheFileTmp);
                    out = new BufferedOutputStream(out,
                            16384);
                    long progressTick = TimeProvider.elapsedRealtime();
                    long sleepTick = TimeProvider.elapsedRealtime();
                    byte[] buf = new byte[8192];
                    int read;
                    boolean logChunk = isLogDebug();
                    // The loop stops on end of stream (-1) and also on a read of 0 bytes.
                    while ((read = in.read(buf)) > 0) {
                        if (logChunk) {
                            StringBuilder msg = new StringBuilder();
                            msg.append(" done first chunk ").append(read).append(" bytes: ");
                            // dump at most the first 64 bytes of the response
                            int max = 64;
                            for (int i = 0; i < read && i < max; i++) {
                                // Java bytes are signed, so any byte 0x80 or above is negative and
                                // is printed as hex, for example 0x80 appears as "xffffff80".
                                if (buf[i] < 0x20 || buf[i] >= 0x7f) {
                                    msg.append('x').append(Integer.toHexString(buf[i]));
                                } else {
                                    msg.append((char) buf[i]);
                                }
                            }
                            msg.append("... ").append(url);
                            logDebug(msg.toString());
                            logChunk = false;
                        }
                        // The output is closed and cleared so the finally block does not close it
                        // again; the finally then deletes the partial temp file.
                        if (handler.isTerminated()) {
                            logDebug("handler is terminated, interrupting download");
                            out.close();
                            out = null;
                            throw new InterruptedException("download has been canceled");
                        }
                        out.write(buf, 0, read);
                        totalRead += read;
                        // If more bytes arrive than announced, or the length was unknown (-1), the
                        // load size is set to -1 so progress is not read against a wrong total.
                        if (contentSize < totalRead) {
                            handler.setLoadSize(-1);
                        }
                        handler.setLoadProgress(totalRead);
                        if (!handler.isLoadComplete()) {
                            // While the load is incomplete, the thread sleeps 10 ms about once per
                            // second of streaming.
                            if ((TimeProvider.elapsedRealtime() - sleepTick) > 1000) {
                                sleepTick = TimeProvider.elapsedRealtime();
                                Thread.sleep(10);
                            }
                            // Progress is dispatched from here only when the handler has no
                            // positive update interval, and then at most once per second.
                            if (handler.getUpdateInterval() <= 0) {
                                if (TimeProvider.elapsedRealtime() - progressTick > 1000) {
                                    progressTick = TimeProvider.elapsedRealtime();
                                    handler.dispatchProgress(totalRead);
                                }
                            }
                        }
                    }
                    out.flush();
                    out.close();
                    out = null;
                    logDebug("done reading " + totalRead + " bytes from " + url);
                    cacheFileTmp = new File(cacheFileTmp.getAbsolutePath());

                    // The checks run in order: fewer bytes on disk than were read, then a file
                    // under 2 bytes, then a mismatch with a known length. For example,
                    // Content-Length 1000 with 900 bytes read fails the third check.
                    if (cacheFileTmp.length() < totalRead && totalRead > 0) {
                        throw new IOException("error writing to disk");
                    } else if (cacheFileTmp.length() < 2) {
                        throw new IOException("empty content received");
                    } else if (contentLength != -1 && totalRead != contentSize) {
                        throw new IOException("total read bytes is not equal to expected content size: "
                                + totalRead + " != " + contentLength);
                    }
                    try {
                        // The final key is locked only for signing, validation, rename and
                        // timestamp update, and is unlocked in the finally even when one of them
                        // throws.
                        cacheManager.lockWrite(cacheKey);
                        cacheManager.createSignatureFile(cacheKey, cacheFileTmp);

                        actualResponseValidator.validateBeforeCommit(cacheFileTmp);

                        renameFile(cacheFileTmp, cacheFile);
                        // getLastModified returns 0 when the header is absent, in which case any
                        // positive notModifiedSince replaces it.
                        long timeStamp = conn.getLastModified();
                        if (notModifiedSince > timeStamp) {
                            // prefer the later of the server and update source timestamps
                            timeStamp = notModifiedSince;
                        }
                        cacheManager.setModifiedTimestamp(cacheKey, timeStamp);
                    } finally {
                        cacheManager.unlockWrite(cacheKey);
                    }
                    logDebug("renamed tmp to cache file " + cacheFile + " for " + url);
                    handler.dispatchProgress(totalRead);
                    downloadFailed = false;
                }
            } finally {
                // downloadFailed stays true unless the 304 branch or the commit branch finished,
                // so the handler is told about cancellation and errors too.
                handler.setDownloadFailed(downloadFailed);
                if (cacheFileTmp != null) {
                    // After a successful rename the temp path no longer exists, so this delete
                    // only removes leftovers from failed or cancelled attempts.
                    cacheFileTmp.delete();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (final Exception e) {
                        logError("error closing in");
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (final Exception e) {
                        logError("error closing out");
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // Released last, after streams and connection are closed, so another loader of the
                // same key cannot start writing the temp file while this one still holds it open.
                cacheManager.unlockWrite(cacheKeyTmp);
            }
        } catch (InvalidResponseException e) {
            // The finally above has already run, so the failure is recorded and the lock is
            // released before waiting 3 seconds and restarting with one retry fewer. For example,
            // with maxRetry 3 the restarts use 2, 1 and then 0, and the fourth failure is thrown.
            if (e.shouldRetry() && maxRetry > 0) {
                logWarning("Response validateion has failed, retrying", e);

                handler.setLoadProgress(0);
                handler.dispatchProgress(0);

                Thread.sleep(3000);
                loadData(handler, url, cacheKey, connHandler, actualResponseValidator, maxRetry - 1);
            } else {
                throw e;
            }
        }
    }

    private boolean urlContainsForceReloadParameter(String url) {
        // Matches the marker anywhere in the string, and returns false for a null url.
        return url != null && url.contains("#__nvForceRedirectRefresh");
    }

    /**
     * Removes every occurrence of the marker, and returns null unchanged.
     */
    private String removeForceRedirectRefreshParameter(String url) {
        if (url != null) {
            url = url.replace("#__nvForceRedirectRefresh", "");
        }
        return url;
    }

    /**
     * An existing destination is deleted first, because File.renameTo may fail when the target
     * exists; a failure of either step raises an IOException naming the destination.
     */
    private void renameFile(final File src, final File dst) throws IOException {
        if (dst.exists()) {
            if (!dst.delete()) {
                throw new IOException("can not delete old cache file " + dst);
            }
        }
        if (!src.renameTo(dst)) {
            throw new IOException("can not rename new data file to cache file " + dst);
        }
    }

}
