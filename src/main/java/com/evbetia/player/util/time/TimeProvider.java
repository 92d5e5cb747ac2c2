package com.evbetia.player.util.time;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.function.SupplierEx;

/**
 * Server-synchronised time: once a server time has been set, getCurrentTime() runs on from it by
 * the elapsed-time clock, so device clock changes do not shift it.
 */
public class TimeProvider {

    public static final TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();

    private static final long START_TIME = currentTimeMillis();

    private long serverTime;
    private long serverElapsed;

    public static long elapsedRealtime() {
        return Platform.INSTANCE.elapsedRealtime();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Wall time (ms) at which the app started (when this class was loaded).
     */
    public static long getAppStartTime() {
        return START_TIME;
    }

    public synchronized boolean hasServerTime() {
        return serverTime > 0;
    }

    /**
     * Takes a server time in ms; 0 or less (e.g. a response without a Date header) is ignored.
     */
    public synchronized void setServerTime(long time) {
        if (time > 0) {
            serverTime = time;
            serverElapsed = elapsedRealtime();
            notifyAll();
        }
    }

    /**
     * Current server time in ms, 0 while no server time is known.
     */
    public synchronized long getCurrentTime() {
        return serverTime > 0 ? serverTime + elapsedRealtime() - serverElapsed : 0;
    }

    /**
     * Seconds of the elapsed-time clock.
     */
    public long getActiveTime() {
        return elapsedRealtime() / 1000;
    }

    /**
     * Blocks until the server time is known, timeoutMs has passed or stop returns true.
     */
    public void waitForServerTime(IAppContext appContext, long timeoutMs, SupplierEx<Boolean, RuntimeException> stop) {
        long end = elapsedRealtime() + timeoutMs;
        synchronized (this) {
            while (!hasServerTime() && !stop.get()) {
                long left = end - elapsedRealtime();
                if (left <= 0) {
                    appContext.getLogger().debug(this, "no server time after " + timeoutMs + " ms");
                    return;
                }
                try {
                    wait(Math.min(left, 250));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
