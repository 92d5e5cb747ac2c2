/*
 * Buffers report entries in a queue and writes them to disk as files. start schedules initialRun
 * after 8 s. initialRun waits for server time and runs ReportFileCleanup; on success it marks init
 * as finished and schedules flushToDiskRun at a fixed interval, and otherwise it shows a message
 * and retries after the init delay. add queues an entry and requests an extra flush once the queue
 * passes its trigger size. Each flush pops partitions and writes each one to a .tmp file, then
 * renames it into the storage folder. Partitions that fail go back into the queue, trimmed to the
 * overflow limit.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.queue.ReportPartition;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportSaveWorker<T, QueueType extends ReportQueue<T>> {
  
  final AtomicBoolean isTerminated = new AtomicBoolean(false);
  final AtomicBoolean wasStarted = new AtomicBoolean(false);
  final AtomicBoolean isInitFinished = new AtomicBoolean(false);
  /**
   * Set by flushToDiskRun for the length of a flush, so at most one flush runs at a time.
   */
  AtomicBoolean isFlushRunning = new AtomicBoolean(false);
  
  final ReportSaveWorkerConf workerConf;
  final int QUEUE_SIZE_FLUSH_TRIGGER;
  
  final IAppContext appContext;
  final ObjectLogger logger;
  final ScheduledExecutorService executor;
  final QueueType reportEntries;
  final ReportWriter<T> reportWriter;
  final TimeProvider timeProvider;
  /**
   * Finished files live in reports/<dir> and files still being written in reports/tmp/<dir>, both
   * under the app storage directory.
   */
  final File reportFileStorage;
  public final File reportTmpStorage;
  final String filePrefix;
  
  public ReportSaveWorker(
      IAppContext appContext, ReportSaveWorkerConf conf,
      ScheduledExecutorService executor, QueueType reportEntries, 
      ReportWriter<T> reportWriter, TimeProvider timeProvider,
      String filePrefix) {
    this.workerConf = conf;
    this.QUEUE_SIZE_FLUSH_TRIGGER = workerConf.getQueueSizeFlushTrigger();
    this.appContext = appContext;
    logger = new ObjectLogger(appContext.getLogger(), this, workerConf.getName());
    this.executor = executor;
    this.reportEntries = reportEntries;
    this.reportWriter = reportWriter;
    this.timeProvider = timeProvider;
    // Needs logger and appContext assigned first, since setupStorageDirectory uses both.
    reportFileStorage = setupStorageDirectory("reports/"+workerConf.getDirectoryName());
    reportTmpStorage = setupStorageDirectory("reports/tmp/"+workerConf.getDirectoryName());
    this.filePrefix = filePrefix;
  }
  
  public void start() {
    if (!(wasStarted.compareAndSet(false, true)) || isTerminated.get()) {
      logger.warning("already started or terminated");
      return;
    }
    logger.debug("starting");
    executor.schedule(() -> {
      initialRun();
    }, 8l, TimeUnit.SECONDS);
  }
  
  private void initialRun() {
    // traffic stats tag for reporting sockets
    Platform.INSTANCE.setThreadTrafficStatsTag(6);
    // The time spent waiting and cleaning is taken off the first flush delay, floored at 0; with
    // an interval of 60 and 15 elapsed, the first flush comes after 45.
    long startingPoint = timeProvider.getActiveTime();
    if (isRunning()) {
      
      timeProvider.waitForServerTime(appContext, 5000l, 
          () -> !isRunning());
      // cleanOldFiles also returns false once the worker stops, and the isRunning check below
      // keeps that case from rescheduling.
      if (cleanOldFiles()) {
        isInitFinished.set(true);
        executor.scheduleAtFixedRate(this::flushToDiskRun, 
            Math.max(workerConf.getQueueFlushIntervalSec() 
            - timeProvider.getActiveTime() + startingPoint, 0), 
            workerConf.getQueueFlushIntervalSec(), TimeUnit.SECONDS);
      } else if (isRunning()){
        //retry cleanup
        appContext.displaySystemMessage(
            null, workerConf.getName()+" file cleanup has failed",
            0xffff0000);
        executor.schedule(() -> {
          this.initialRun();
        }, workerConf.getInitDelaySec(), TimeUnit.SECONDS);
      }
    }
  }
  
  /**
   * Builds a new cleanup for each attempt, with isRunning as its activity check and
   * listReportFiles as its file source.
   */
  boolean cleanOldFiles() {
    return new ReportFileCleanup(
        appContext, timeProvider, 
        reportTmpStorage, reportFileStorage, 
        () -> listReportFiles(), 
        this::isRunning, 
        workerConf.getMaxFileCount(), workerConf.getCleanupFileAge(),
        workerConf.getName()).clean();
  }
  
  public void stop() {
    logger.info("stopping");
    // Stops only once, and only after start. The final flush is queued before shutdown, and
    // behind a flush still running, which triggerFlush would skip.
    if (!isTerminated.compareAndSet(false, true) || !wasStarted.get()) {
      logger.warning("already stopped or not started");
      return;
    }
    isTerminated.set(true);
    // This flush sees isTerminated as true and passes it to popEntries.
    executor.execute(this::flushToDiskRun);
    executor.shutdown();
  }
  
  public void add(T entry) {
    if (workerConf.getXTrace() && logger.isLogTrace()) {
      logger.trace("adding report entry to queue: "+entry);
    }

    // A flush is requested when the value returned by addEntry exceeds the trigger.
    if (reportEntries.addEntry(entry) > QUEUE_SIZE_FLUSH_TRIGGER) {
      triggerFlush();
    }
  }
  
  void triggerFlush() {
    // Only a shortcut; flushToDiskRun's own compareAndSet is what stops two flushes from
    // overlapping.
    if (isFlushRunning.get() || executor.isShutdown()) {
      logger.debug(
          "ignoring triggerFlush "+
          (isFlushRunning.get() ? 
              " running" : "shutdown"));
      return;
    }
    executor.execute(this::flushToDiskRun);
  }
  
  void flushToDiskRun() {
    // A second caller returns at once without popping, so its entries wait for the next flush.
    if (!isFlushRunning.compareAndSet(false, true)) {
      return;
    }
    Platform.INSTANCE.setThreadTrafficStatsTag(6);
    LinkedList<ReportPartition<T>> reports = 
        new LinkedList<>(reportEntries.popEntries(isTerminated.get()));
    if (!reports.isEmpty()) {
      logger.debug("flushing to disk  report entries");
    } 
    while (!reports.isEmpty()) {
      try {
        // A partition is removed only after its file is committed; on failure it and all later
        // ones are returned together.
        final ReportPartition<T> repPart = reports.getFirst();
        commitToDisk(repPart.getPrefix(), repPart.getEntries());
        reports.removeFirst();
      } catch (Throwable e) {
        if (!logger.isLogDebug()) {
          logger.error("failed to flush entries, returning entries to queue ("+e+")");
        } else {
          logger.error("failed to flush entries, returning entries to queue", e);
        }
        returnFailedBack(reports);
        reports.clear();
      }
    }
    isFlushRunning.set(false);
  }
  
  private void returnFailedBack(LinkedList<ReportPartition<T>> reports) {
    LinkedList<T> joinedReports = new LinkedList<>();
    for (ReportPartition<T> rep : reports) {
      joinedReports.addAll(rep.getEntries());
    }

    // With an overflow limit of 1000 and 1200 entries returned, the 200 at the front of the joined
    // list are dropped.
    int entriesOverLimit = 
        joinedReports.size() - workerConf.getQueueOverflowDiscard();
    if (entriesOverLimit > 0) {
      //drop the oldest entries over the limit
      logger.error("queue overflow, wiping out "+entriesOverLimit+" older entries");
      while (joinedReports.size() > workerConf.getQueueOverflowDiscard()) {
        joinedReports.removeFirst();
      }
    }
    reportEntries.addBack(joinedReports);
  }
  
  protected void commitToDisk(final String entryPrefix, final List<T> reportEntries) throws Exception {
    // For partition prefix "a", filePrefix "imp" and time 123, the name is "aimp--123".
    String reportFileName = filePrefix + "--" + timeProvider.getCurrentTime();
    if(!entryPrefix.isEmpty()) {
      reportFileName = entryPrefix + reportFileName;
    }
    File reportTmpFile = new File(
        reportTmpStorage, 
        reportFileName+".tmp");
    try (PrintWriter out = new PrintWriter(reportTmpFile);) {
      for (T repEnt : reportEntries)  {
        this.reportWriter.writeReportEntry(repEnt, out);
      }
      // PrintWriter does not throw on write failures, so errors are checked here before the file
      // is renamed into place.
      if (out.checkError()) {
        throw new IOException("failed to write report file " + reportFileName);
      }
    }
    File reportFile = new File(
        reportFileStorage, 
        reportFileName + "." + workerConf.getFileExtension());
    // Two flushes in the same time value would collide, so the later file gets a random UUID in
    // its name.
    if (reportFile.exists()) {
      reportFile = new File(
          reportFileStorage, 
          reportFileName + "--" + UUID.randomUUID() + "." + workerConf.getFileExtension());
    }
    // The file is written in the tmp folder and only renamed into the storage folder, which is the
    // one listed by extension.
    if (!reportTmpFile.renameTo(reportFile)) {
      throw new IOException("failed to commit report file " + reportFileName);
    }
  }
  
  /**
   * false before start, after stop, and once the executor has been shut down.
   */
  boolean isRunning() {
    return !isTerminated.get() &&
        wasStarted.get() &&
        !executor.isShutdown();
  }


  public FilesIterable getReportFiles() {
    // Nothing is listed until the first cleanup has succeeded, or after the worker stops.
    if (!isInitFinished.get() || !isRunning()) {
      return FilesIterable.EMPTY;
    }
    return listReportFiles();
  }
  
  private FilesIterable listReportFiles() {
    try {
      if (reportFileStorage.exists()) {
        return FileUtil.iterateFiles(reportFileStorage, new String[]{workerConf.getFileExtension()});
      }
    } catch (IOException e) {
      this.appContext.reportUnexpectedError(
          null, "Error listing report files", e);
    }
    return FilesIterable.EMPTY;
  }

  public static FilesIterable getReportFiles(ReportSaveWorker<?, ?> worker) {
    return worker != null ? worker.getReportFiles() : FilesIterable.EMPTY;
  }

  private File setupStorageDirectory(String storageDir) {
    File file = new File(appContext.getStorageDirectory(), storageDir);
    // mkdirs returns false when the directory already exists, so the error is raised only if it is
    // still missing.
    if (!file.mkdirs()) {
      if (!file.exists()) {
        String message = "creating directory "+file+" has failed";
        logger.error(message);
        appContext.displaySystemMessage(null, message, 0xffff0000);
      }
    }
    try {
      // Failing to create the marker file is only logged and does not stop setup.
      new File(file, ".nomedia").createNewFile();
    } catch (Exception e) {
      logger.warning("can't create .no media file", e);
    }

    return file;
  }
  
}
