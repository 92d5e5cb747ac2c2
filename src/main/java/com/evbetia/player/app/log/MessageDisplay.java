/*
 * Collects user-visible messages at five levels. Each Level pairs a log priority with a toast
 * duration. Calling show writes the message to the shared ILogger with the owner as tag, then
 * posts a toast on the main looper. showIf always logs but posts the toast only on request.
 */
package com.evbetia.player.app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * User-visible messages by level: each one is logged with the owner as tag and shown as a toast
 * on the UI thread, whatever thread shows it.
 */
public class MessageDisplay<C extends Context> {

    /**
     * warn and error toast long, the other three short; success uses the same priority and
     * duration as info, so the two log and toast alike.
     */
    public final Level warn = new Level(Log.WARN, Toast.LENGTH_LONG);
    public final Level error = new Level(Log.ERROR, Toast.LENGTH_LONG);
    public final Level info = new Level(Log.INFO, Toast.LENGTH_SHORT);
    public final Level debug = new Level(Log.DEBUG, Toast.LENGTH_SHORT);
    public final Level success = new Level(Log.INFO, Toast.LENGTH_SHORT);

    private final C context;
    private final Object owner;
    private final ILogger logger;
    /**
     * Toasts must be made on the UI thread; posting through this main-looper handler lets any
     * thread call show.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public MessageDisplay(C context, Object owner, ILogger logger) {
        this.context = context;
        this.owner = owner;
        this.logger = logger;
    }

    public class Level {
        private final int priority;
        private final int toastDuration;

        Level(int priority, int toastDuration) {
            this.priority = priority;
            this.toastDuration = toastDuration;
        }

        public void show(String msg) {
            show(msg, null);
        }

        public void show(String msg, Throwable t) {
            log(msg, t);
            // Logging runs at once on the calling thread, while the toast runs later, whenever the
            // main looper reaches it.
            uiHandler.post(() -> Toast.makeText(context, msg, toastDuration).show());
        }

        /**
         * Logs the message; shows it only when show is true.
         */
        public void showIf(String msg, boolean show) {
            showIf(msg, null, show);
        }

        public void showIf(String msg, Throwable t, boolean show) {
            if (show) {
                show(msg, t);
            } else {
                log(msg, t);
            }
        }

        private void log(String msg, Throwable t) {
            // The priority picks the logger method. ILogger's info takes no Throwable, so the
            // throwable is appended as text: "saved" with an IOException "x" becomes "saved:
            // java.io.IOException: x". ERROR, and any priority not listed, goes to error.
            switch (priority) {
                case Log.DEBUG:
                    logger.debug(owner, msg, t);
                    break;
                case Log.INFO:
                    logger.info(owner, t == null ? msg : msg + ": " + t);
                    break;
                case Log.WARN:
                    logger.warn(owner, msg, t);
                    break;
                default:
                    logger.error(owner, msg, t);
            }
        }
    }
}
