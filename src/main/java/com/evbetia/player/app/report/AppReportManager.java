/*
 * Builds and runs the player's reporting pipeline. There are two save workers that queue entries
 * and write report files, each paired with an upload worker that periodically collects those files
 * and sends them, plus a monitor updater. Play counts and events go through an aggregating queue
 * and are uploaded by the collector client to the media report URL. Impressions go through a plain
 * queue split by flush interval and are uploaded by an S3 handler that shares the saver's
 * temporary storage. The constructor creates the workers, init starts them only when reporting is
 * enabled, and the report methods do nothing while it is disabled.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.data.ImpressionReportEntry;
import com.evbetia.player.app.report.data.ImpressionReportQueueEntry;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.file.ReportSaveWorkerConf;
import com.evbetia.player.app.report.file.ReportWriter;
import com.evbetia.player.app.report.monitor.MonitorUpdateWorker;
import com.evbetia.player.app.report.queue.AggregateReportQueue;
import com.evbetia.player.app.report.queue.IntervalReportSplitter;
import com.evbetia.player.app.report.queue.PlainReportQueue;
import com.evbetia.player.app.report.upload.ReportUploadS3Handler;
import com.evbetia.player.app.report.upload.ReportUploadWorker;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ExecutorPool;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;

public class AppReportManager extends Loggable implements IReportManager {
    IAppContext appContext;
    /**
     * The one clock used for entry timestamps, for the collector client, and for interval
     * splitting.
     */
    final TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

    //monitor update
    private final MonitorUpdateWorker monitorUpdater;

    //play count report
    private final ReportSaveWorker<IAggregatableReportEntry<?>, AggregateReportQueue> playCountSaver;
    private final ReportUploadWorker playCountUploader;

    //impression
    private final ReportSaveWorker<ImpressionReportQueueEntry, PlainReportQueue<ImpressionReportQueueEntry>>
            impressionSaver;
    private final ReportUploadWorker impressionUploader;

    private final ExecutorPool executors;
    final String playerId;

    public AppReportManager(IAppContext appContext) {
        this.appContext = appContext;

        // The builder records every worker executor created below; the ExecutorPool built from it
        // at the end is what shutdown stops.
        ExecutorPool.Builder executorPoolBuilder = new ExecutorPool.Builder(appContext);

        playerId = appContext.getPlayerInfo().getPlayerId();
        ReportCollectorClient client = new ReportCollectorClient(playerId, timeProvider::getCurrentTime);

        monitorUpdater =
                new MonitorUpdateWorker(appContext, executorPoolBuilder.createWorkerExecutor(MonitorUpdateWorker.class.getSimpleName()), client);

        logInfo("play report upload url=" + appContext.getMediaReportUrl());

        ReportSaveWorkerConf playConf = AppReportConf.getPlayCountSaveConf();
        playCountSaver =
                new ReportSaveWorker<>(appContext, playConf,
                        executorPoolBuilder.createWorkerExecutor(ReportSaveWorker.class.getSimpleName() + playConf.getName()),
                        new AggregateReportQueue(),
                        ReportWriter.reportEntryWriter(),
                        timeProvider,
                        playerId);

        // The uploader asks the saver for its report files through a supplier on each run, so
        // files written after construction are still picked up.
        playCountUploader =
                new ReportUploadWorker(appContext,
                        executorPoolBuilder.createWorkerExecutor(ReportUploadWorker.class.getSimpleName()),
                        () -> ReportSaveWorker.getReportFiles(playCountSaver),
                        fileReaders -> client.uploadMediaReportData(appContext.getMediaReportUrl(), fileReaders),
                        appContext.getReportInterval(),
                        playConf.getName() + "Upload");

        ReportSaveWorkerConf saveConf = AppReportConf.getImpressionSaveConf();

        // Converts seconds to milliseconds, e.g. 300 s becomes 300000 ms; this value is both the
        // splitting interval and part of the upload path.
        long flushInterval = saveConf.getQueueFlushIntervalSec() * 1000L;
        impressionSaver =
                new ReportSaveWorker<>(appContext,
                        saveConf,
                        executorPoolBuilder.createWorkerExecutor(ReportSaveWorker.class.getSimpleName() + saveConf.getName()),
                        new PlainReportQueue<>(
                                new IntervalReportSplitter<>(
                                        ImpressionReportEntry::getPlayEndUtc,
                                        this.timeProvider,
                                        flushInterval,
                                        (interval, entry) ->
                                                formatImpressionPrefix(flushInterval, interval, entry)
                                )
                        ),
                        ReportWriter.reportEntryWriter(),
                        timeProvider,
                        playerId);

        // Given the impression saver's temporary storage, so the handler works on the same files
        // the saver writes.
        ReportUploadS3Handler uploadHandler =
                new ReportUploadS3Handler(appContext, saveConf.getName() + "S3", impressionSaver.reportTmpStorage);

        // Uploads every half flush interval; e.g. a 300 s flush gives 300 * 1000 / 2 = 150000.
        impressionUploader =
                new ReportUploadWorker(appContext,
                        executorPoolBuilder.createWorkerExecutor(ReportUploadWorker.class.getSimpleName()),
                        () -> ReportSaveWorker.getReportFiles(impressionSaver),
                        uploadHandler::upload,
                        saveConf.getQueueFlushIntervalSec() * 1000 / 2,
                        saveConf.getName() + "Upload");

        executors = new ExecutorPool(executorPoolBuilder, new ObjectLogger(appContext.getLogger(), this));
    }

    /**
     * Builds the upload path prefix from "interval", the flush interval in whole minutes, the
     * interval value divided by 1000, and the entry's company key. Integer division truncates: a
     * timeInterval of 90000 gives "1", and 300000 gives "5".
     */
    private String formatImpressionPrefix(Long timeInterval, Long interval, ImpressionReportQueueEntry entry) {
        return ReportUploadS3Handler.encodePathPrefix(
                "interval",
                (timeInterval / 60000) + "",
                (interval / 1000) + "",
                entry.companyKey
        );
    }


    /**
     * The reporting flag is read once here; if it is off, no worker is started. The report methods
     * check the same flag again on every call.
     */
    public void init(IAppContext appContext) {
        logDebug("initializing report manager");
        if (appContext.isReportingEnabled()) {
            monitorUpdater.start();

            playCountSaver.start();
            playCountUploader.start();

            impressionSaver.start();
            impressionUploader.start();
        } else {
            logDebug("play count report is disabled");
        }
    }

    /**
     * Stops every worker whether or not init started it, then waits on the executor pool with an
     * 8000 limit.
     */
    public void shutdown() {
        logDebug("stopping report manager");
        monitorUpdater.stop();

        playCountSaver.stop();
        playCountUploader.stop();

        impressionSaver.stop();
        impressionUploader.stop();

        try {
            executors.shutdownAll(8000);
        } catch (InterruptedException e) {
            // An interruption is only logged; it does not propagate to the caller.
            logWarning("shutdown was interrupted");
        }
    }

    @Override
    public void reportWidgetPlay(WidgetPlayReport report, ImpressionData impressionData) {
        if (appContext.isReportingEnabled()) {
            // One timestamp is shared by the play-count and impression entries, so both records of
            // the same play carry the same time.
            long now = timeProvider.getCurrentTime();

            if (impressionData.isPlayCountEnabled())
                reportPlay(new MediaReportEntry(
                        now,
                        report.screenKey,
                        report.mainPlaylistKey,
                        report.playlistKey,
                        report.creativeKey,
                        report.mediaKey,
                        report.widgetName,
                        report.w,
                        report.h,
                        report.flags,
                        report.duration,
                        report.count,
                        report.clickCount));

            // The zone offset is stored in seconds for that instant; for example, a UTC+2 offset
            // of 7200000 ms becomes 7200.
            if (impressionData.isImpressionEnabled())
                reportImpression(new ImpressionReportQueueEntry(
                        playerId,
                        report.companyKey,
                        report.screenKey,
                        report.playlistKey,
                        report.creativeKey,
                        report.mediaKey,
                        impressionData.impressionKey,
                        report.widgetName,
                        TimeZone.getDefault().getOffset(now) / 1000,
                        now,
                        report.duration,
                        report.count,
                        report.clickCount,
                        ""));
        }
    }

    @Override
    public void reportItemPlay(ItemPlayReport report, ImpressionData impressionData) {
        if (appContext.isReportingEnabled()) {
            long now = timeProvider.getCurrentTime();

            // Item plays use the shorter MediaReportEntry form, with null in the slot where widget
            // plays pass the media key.
            if (impressionData.isPlayCountEnabled())
                reportPlay(new MediaReportEntry(
                        now,
                        report.screenKey,
                        report.mainPlaylistKey,
                        report.playlistKey,
                        report.creativeKey,
                        null,
                        report.duration,
                        report.count));

            // For items, the creative key fills both the creative and media slots, the widget name
            // is null, and the click count is 0.
            if (impressionData.isImpressionEnabled() && appContext.isReportingEnabled())
                reportImpression(new ImpressionReportQueueEntry(
                        playerId,
                        report.companyKey,
                        report.screenKey,
                        report.playlistKey,
                        report.creativeKey,
                        report.creativeKey,
                        impressionData.impressionKey,
                        null,
                        TimeZone.getDefault().getOffset(now) / 1000,
                        now,
                        report.duration,
                        report.count,
                        0L,
                        ""));
        }
    }

    @Override
    public void reportEvent(String category, String action, long value) {
        if (appContext.isReportingEnabled()) {
            // Events share the play-count saver, so they pass through the same aggregating queue
            // and media upload.
            reportPlay(new EventReportEntry(
                    timeProvider.getCurrentTime(),
                    category,
                    action,
                    value));

        }
    }

    private void reportPlay(IAggregatableReportEntry<?> entry) {
        playCountSaver.add(entry);
    }

    private void reportImpression(ImpressionReportQueueEntry entry) {
        impressionSaver.add(entry);
    }

}
