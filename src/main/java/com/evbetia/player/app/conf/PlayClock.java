package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.ntp.ClockTime;
import com.evbetia.player.util.ntp.NtpClockTime;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Clock for synchronised play, kept in step with the NTP server of the settings
 * ("playSyncNtpServer") while enabled. With "playSyncLocalFallback" the system clock stands in
 * until the server answers; "playSyncTrace" logs every received time.
 */
public class PlayClock {

    static final String PREF_NTP_SERVER = "playSyncNtpServer";
    static final String PREF_TRACE = "playSyncTrace";
    static final String PREF_LOCAL_FALLBACK = "playSyncLocalFallback";

    private static final int NTP_TIMEOUT_MS = 5000;
    private static final long RETRY_INTERVAL_MS = 5000;
    private static final long SYNC_INTERVAL_MS = 10 * 60 * 1000;

    private final AndroidPropertyStore settings;
    private final ILogger logger;

    private volatile boolean enabled;
    private volatile boolean clockAvailable;
    private volatile ClockTime clockTime = ClockTime.EMPTY;
    private volatile Throwable lastError;
    // guarded by this; a sync thread stops updating once it is no longer this one
    private Thread syncThread;

    public PlayClock(AndroidPropertyStore settings, ILogger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Starts synchronising with the settings' server, or stops and forgets the clock.
     */
    public synchronized void enable(boolean enable) {
        if (enable == enabled) {
            return;
        }
        enabled = enable;
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
        clockTime = ClockTime.EMPTY;
        clockAvailable = false;
        lastError = null;
        if (!enable) {
            logger.info(this, "play clock disabled");
            return;
        }
        String server = StringUtils.trimToNull(settings.getString(PREF_NTP_SERVER));
        boolean localFallback = settings.getBoolean(PREF_LOCAL_FALLBACK, false);
        boolean trace = settings.getBoolean(PREF_TRACE, false);
        if (server == null) {
            lastError = new IllegalStateException("no clock server set");
            if (localFallback) {
                clockTime = new ClockTime.LocalClockTime(0, System.currentTimeMillis());
                clockAvailable = true;
            }
            logger.warn(this, "play clock: no clock server set, local fallback " + localFallback);
            return;
        }
        clockAvailable = true;
        logger.info(this, "play clock enabled, server " + server);
        syncThread = new Thread(() -> runSync(server, localFallback, trace), "PlayClock");
        syncThread.setDaemon(true);
        syncThread.start();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * true while enabled with a clock source (a server, or the local fallback).
     */
    public boolean hasClock() {
        return enabled && clockAvailable;
    }

    /**
     * true once a time has been received (or the local fallback is in use).
     */
    public boolean isClockUpdated() {
        return enabled && clockTime.isInitialized();
    }

    /**
     * The error of the last synchronisation, null after a successful one.
     */
    public Throwable getLastError() {
        return lastError;
    }

    private void runSync(String server, boolean localFallback, boolean trace) {
        Thread self = Thread.currentThread();
        try (NTPUDPClient client = new NTPUDPClient()) {
            client.setDefaultTimeout(NTP_TIMEOUT_MS);
            while (!self.isInterrupted()) {
                boolean received;
                try {
                    InetAddress address = InetAddress.getByName(server);
                    long sentPlatform = System.currentTimeMillis();
                    long sentElapsed = Platform.INSTANCE.elapsedRealtime();
                    TimeInfo info = client.getTime(address);
                    long receivedPlatform = System.currentTimeMillis();
                    long receivedElapsed = Platform.INSTANCE.elapsedRealtime();
                    info.computeDetails();
                    received = update(self, new NtpClockTime(info, sentPlatform, receivedPlatform, sentElapsed, receivedElapsed), null, trace);
                } catch (Exception e) {
                    received = false;
                    update(self, localFallback ? new ClockTime.LocalClockTime(0, System.currentTimeMillis()) : null, e, trace);
                }
                Thread.sleep(received ? SYNC_INTERVAL_MS : RETRY_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // disabled
        }
    }

    /**
     * Takes a received time, or a fallback with an error (only while no time was received).
     *
     * @return true when the time was taken
     */
    private synchronized boolean update(Thread owner, ClockTime time, Throwable error, boolean trace) {
        if (syncThread != owner) {
            return false;
        }
        if (error == null) {
            ClockTime previous = clockTime;
            clockTime = time;
            lastError = null;
            if (trace) {
                logger.info(this, "play clock " + time.getDebugInfo(previous));
            } else {
                logger.debug(this, "play clock synchronised, offset " + (time.getTime() - System.currentTimeMillis()) + " ms");
            }
            return true;
        }
        lastError = error;
        logger.warn(this, "play clock synchronisation has failed: " + error);
        if (time != null && !clockTime.isInitialized()) {
            clockTime = time;
        }
        return false;
    }
}
