/*
 * Uploads report files on a schedule. start() schedules uploadMediaReportsRun on the given
 * executor, first after 20 seconds and then with uploadPeriodMs between the end of one run and the
 * start of the next. Each run takes a fresh FilesIterable from the supplier, passes a non-empty
 * iterator to the ReportUploadHandler, and closes the iterable afterwards. Two atomic flags let
 * start and stop each act only once. Errors are logged and shown as a system message rather than
 * thrown, so a failing run does not stop later ones.
 */
package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUploadWorker {


    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);

    final ObjectLogger logger;
    final IAppContext appContext;
    final ScheduledExecutorService uploadExecutor;
    final SupplierEx<FilesIterable, RuntimeException> reportSupplier;
    final ReportUploadHandler uploadHandler;

    final int uploadPeriodMs;
    final boolean isXTrace = false;

    public ReportUploadWorker(IAppContext appContext,
                              ScheduledExecutorService executorService,
                              SupplierEx<FilesIterable, RuntimeException> reportSupplier,
                              ReportUploadHandler uploadHandler,
                              int uploadPeriodMs,
                              final String loggerName) {

        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, loggerName);
        this.uploadExecutor = executorService;
        this.uploadPeriodMs = uploadPeriodMs;
        this.reportSupplier = reportSupplier;
        this.uploadHandler = uploadHandler;
    }

    public synchronized void start() {
        logger.info("starting");
        // The compareAndSet marks the worker started even when it is already terminated or
        // reporting is disabled, so any later start() call only logs the warning.
        if (wasStarted.compareAndSet(false, true) && !isTerminated.get()) {
            if (appContext.isReportingEnabled()) {
                uploadExecutor.scheduleWithFixedDelay(this::uploadMediaReportsRun, 20 * 1000, uploadPeriodMs, TimeUnit.MILLISECONDS);
                if (logger.isLogDebug()) {
                    logger.debug("report uploader started");
                }
            } else {
                logger.info("reporting is disabled");
            }
        } else {
            logger.warning("already started or terminated");
        }
    }

    public void stop() {
        logger.debug("stopping");
        // Only a worker that was started shuts the executor down. The whole executor passed in is
        // shut down, not just this task, so it accepts no new tasks afterwards.
        if (isTerminated.compareAndSet(false, true) && wasStarted.get()) {
            this.uploadExecutor.shutdown();
        } else {
            logger.warning("already stopped or not started");
        }
    }

    protected void uploadMediaReports() {
        try {
            // The try-with-resources closes the iterable even when the upload throws.
            try (FilesIterable iterable = reportSupplier.get()) {
                final Iterator<File> reportIterator = iterable.iterator();
                // When the supplier yields no files, the handler is never called.
                if (reportIterator.hasNext()) {
                    try {
                        logger.trace("uploading reports");
                        uploadHandler.upload(reportIterator);
                    } catch (Exception e) {
                        logClientError("error uploading media reports ", e);
                    }
                }
            }
        } catch (Throwable tr) {
            // Catches supplier, iterator and close failures, and any Throwable. An exception
            // escaping a fixed-delay task would cancel all of its later runs.
            logClientError("error iterating media reports ", tr);
        }
    }

    public void uploadMediaReportsRun() {
        // Tags the executor thread's network traffic before every run, so the upload's traffic is
        // counted under that tag.
        Platform.INSTANCE.setThreadTrafficStatsTag(7);
        uploadMediaReports();
    }

    private void logClientError(String message, Throwable cause) {
        // The full stack trace is logged only at debug level; otherwise the message is followed by
        // the cause's toString().
        if (!logger.isLogDebug()) {
            logger.error(message + ' ' +cause);
        } else {
            logger.error(message, cause);
        }

        // Each upload or iteration error is also shown as a system message carrying the cause's
        // message.
        appContext.displaySystemMessage(null,
                "Error uploading reports " + cause.getMessage(),
                0xFFFB9101);
    }

    public interface ReportUploadHandler {
        void upload(final Iterator<File> iterator) throws Exception;
    }
}
