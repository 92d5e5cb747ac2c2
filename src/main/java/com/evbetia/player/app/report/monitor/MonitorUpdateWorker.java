package com.evbetia.player.app.report.monitor;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.platform.Platform;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the player's status to the monitor URL of the server once a minute, so the server can
 * tell a stopped or hung player. Start and stop each take effect at most once.
 */
public class MonitorUpdateWorker {

    static final String MONITOR_PATH = "PlayerBackend/report/monitor";
    static final int UPDATE_PERIOD_MS = 60 * 1000;

    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);

    final IAppContext appContext;
    final ObjectLogger logger;
    final ScheduledExecutorService executor;
    final ReportCollectorClient client;

    public MonitorUpdateWorker(IAppContext appContext, ScheduledExecutorService executor, ReportCollectorClient client) {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this);
        this.executor = executor;
        this.client = client;
    }

    public synchronized void start() {
        if (wasStarted.compareAndSet(false, true) && !isTerminated.get()) {
            logger.debug("starting");
            executor.scheduleWithFixedDelay(this::updateRun, 20 * 1000, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS);
        } else {
            logger.warning("already started or terminated");
        }
    }

    public void stop() {
        logger.debug("stopping");
        if (isTerminated.compareAndSet(false, true) && wasStarted.get()) {
            executor.shutdown();
        } else {
            logger.warning("already stopped or not started");
        }
    }

    /**
     * Every Throwable is caught: one escaping a fixed-delay task would cancel all later runs.
     */
    void updateRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(8);
        try {
            // no server set (any more): nothing to send to
            String url = appContext.getServerUrl(MONITOR_PATH);
            if (url != null) {
                client.sendMonitorUpdate(url, createUpdate());
            }
        } catch (Throwable e) {
            logger.error("monitor update failed " + e);
        }
    }

    /**
     * {"playerName", "screenName", "playState", "viewerState", "appStartTime", "status": the
     * download and HDMI statuses of PlayerStatus.getPlayerStatusJson()}.
     */
    String createUpdate() {
        PlayerStatus playerStatus = appContext.getPlayerStatus();
        JsonObject update = new JsonObject();
        update.addProperty("playerName", appContext.getPlayerInfo().getPlayerName());
        update.addProperty("screenName", playerStatus.getScreenName());
        update.addProperty("playState", playerStatus.getPlayState().name());
        update.addProperty("viewerState", playerStatus.getViewerState().name());
        update.addProperty("appStartTime", playerStatus.getAppStartTime());
        update.add("status", JsonParser.parseString(playerStatus.getPlayerStatusJson()));
        return update.toString();
    }
}
