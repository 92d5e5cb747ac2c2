/*
 * Keeps a report folder within age and count limits. clean first asks FileUtil to delete tmp files
 * in both folders and waits for server time. It then walks one listing, deleting files older than
 * MAX_FILE_AGE and counting the rest. If more than MAX_FILE_COUNT remain, a fresh listing is
 * sorted by modification time and the oldest files are deleted, or the whole folder is wiped when
 * it holds more than twice the limit. isActive is polled throughout so a stopped owner cuts the
 * work short.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportFileCleanup {

  final IAppContext appContext;
  final ObjectLogger logger;
  
  final int MAX_FILE_COUNT;
  /**
   * Compared against the current time minus File.lastModified, so it is in milliseconds.
   */
  final long MAX_FILE_AGE;

  final TimeProvider timeProvider;
  final File tmpFolder;
  final File filesFolder;
  /**
   * Called up to twice per clean; each listing is closed by try-with-resources right after its
   * pass.
   */
  final SupplierEx<FilesIterable, RuntimeException> fileProvider;
  final SupplierEx<Boolean, RuntimeException> isActive;

  public ReportFileCleanup(
      IAppContext appContext, TimeProvider timeProvider, 
      File tmpFolder, File filesFolder,
      SupplierEx<FilesIterable, RuntimeException> fileProvider, 
      SupplierEx<Boolean, RuntimeException> isActive,
      int maxFileCount, long maxFileAge, String workerName) {
    this.appContext = appContext;
    this.logger = new ObjectLogger(appContext.getLogger(), this, workerName);
    this.MAX_FILE_COUNT = maxFileCount;
    this.MAX_FILE_AGE = maxFileAge;
    this.timeProvider = timeProvider;
    this.tmpFolder = tmpFolder;
    this.filesFolder = filesFolder;
    this.fileProvider= fileProvider;
    this.isActive = isActive;
  }
  
  public boolean clean() {
    logger.debug("cleanup: cleaning files");
    FileUtil.deleteAllFiles(tmpFolder, new String[]{"tmp"});
    FileUtil.deleteAllFiles(filesFolder, new String[]{"tmp"});
    logger.debug("cleanup: waiting for server time");
    // Waits up to 20000 ms, passing !isActive as the abort check.
    timeProvider.waitForServerTime(appContext, 20*1000, () -> !isActive.get());
    long oldFileCount;
    try {
      try (FilesIterable filesToClean = fileProvider.get()) {
        oldFileCount = cleanupAgedAndCount(filesToClean.iterator());
      }
    } catch (Throwable e) {
      return onCleanupError("Error listing report files", e);
    }
    if (!isActive.get()) {
      logger.debug("cleanup: stopped, skipping");
      return false;
    }
    // The count is capped by cleanupAgedAndCount: with MAX_FILE_COUNT 100, counting stops at 201
    // files.
    if (oldFileCount > MAX_FILE_COUNT) {
      try (FilesIterable filesToClean = fileProvider.get()) {
        cleanupExcessFiles(filesToClean.iterator());    
      } catch (Throwable e) {
        return onCleanupError("Error listing report files", e);
      }
    }
    logger.debug("cleanup: finished");
    // true means the whole run finished while the owner was still active, which initialRun treats
    // as success.
    return isActive.get();
  }
  
  /**
   * Errors are reported only while the owner is active; either way the run counts as failed.
   */
  private boolean onCleanupError(String message, Throwable e) {
    if (isActive.get()) {
      this.appContext.reportUnexpectedError(
          null, message, e);
    }
    return false;
  }
  
  private long cleanupAgedAndCount(Iterator<File> files) {   
    File lastOldFile = null;
    logger.debug("cleanup: getting report files");
    if (!files.hasNext()) {
      logger.debug("cleanup: no files in report directory, skip clean up");
      return 0;
    }
    logger.debug("cleanup: checking and cleaning up old files");
    long deleted = 0;
    long totalFiles = 0;
    // Age-based deletion runs only when getCurrentTime is positive; otherwise files are only
    // counted.
    long currentTime = timeProvider.getCurrentTime();
    if (currentTime > 0) {
      logger.debug("cleanup: online, has server time, cleaning old files");
      while (files.hasNext()) {
        lastOldFile = files.next();
        totalFiles++;
        // With MAX_FILE_AGE 86400000, a file last modified two days before currentTime is deleted.
        if (currentTime - lastOldFile.lastModified() > MAX_FILE_AGE) {
          if (safeDelete(lastOldFile)) {
            deleted++;
          }
        } 
        if (!isActive.get()) {
          break;
        }
        // Caps the walk at 2*MAX_FILE_COUNT+1 files; the long literal makes the multiplication
        // happen in long.
        if (totalFiles > MAX_FILE_COUNT*2l) {
          break;
        }
      }
      logger.debug("cleanup: deleted "+ deleted + 
          " old report files from "+totalFiles+" total");
    } else {
      //ensure shared resource is not flooded with files
      //if offline
      logger.debug("cleanup: offline, checking file count");
      while (files.hasNext()) {
        files.next();
        totalFiles++;
        if (!isActive.get()) {
          break;
        }
        if (totalFiles > MAX_FILE_COUNT*2l) {
          break;
        }
      }
    }
    
    // Files whose deletion failed are still counted as remaining.
    return (totalFiles - deleted);
  }

  /**
   * The boolean result is not used by clean, and every exit leaves it to isActive.
   */
  private boolean cleanupExcessFiles(Iterator<File> files) {
    logger.debug("cleanup: getting file list");
    List<File> fileList = new LinkedList<>();
    while(files.hasNext()) {
      fileList.add(files.next());
      //far over the limit, wipe out the whole folder
      if (fileList.size() > MAX_FILE_COUNT*2l) {
        logger.error("cleanup: too many old report files, wiping out all");
        appContext.displaySystemMessage(
            null, "Too many report files, wiping out", 
            0xfffb9101);
        if (FileUtil.safeDelete(filesFolder)) {
          // The folder itself was deleted, so it is recreated for later report files.
          filesFolder.mkdirs();
        } else {
          logger.error("cleanup: can't wipe out old files");
          appContext.displaySystemMessage(
              null, "Can't wipe out old report files", 
              0xffff0000);
          return false;
        }
        return true;
      }
      if (!isActive.get()) {
        logger.debug("cleanup: queue stopped, skipping");
        return false;
      }
    }

    final int fileListSize = fileList.size();
    if (fileListSize > MAX_FILE_COUNT) {
      logger.warning(
          "cleanup: too many report files aggregated ("
              +fileListSize+"), cleaning up");
      logger.debug("cleanup: building and sorting file list");
      // Reads lastModified once per file before sorting, so the comparator sees fixed values and
      // does not hit the disk for each comparison.
      final Map<File, Long> lastModMap = new HashMap<>(fileList.size());
      for (File f : fileList){
        lastModMap.put(f, f.lastModified());
      }

      Collections.sort(fileList, (f1, f2) -> {
        long lm1 = lastModMap.get(f1);
        long lm2 = lastModMap.get(f2);
        return lm1 < lm2 ? -1 : lm1 == lm2 ? 0 : 1;
      });
      // Trims to two thirds of the limit: with MAX_FILE_COUNT 300 and 350 files, 350 - 600/3 = 150
      // of the oldest are deleted, leaving 200.
      long deleteQty = fileListSize - MAX_FILE_COUNT*2l/3l;
      logger.debug("cleanup: deleting extra " + deleteQty + " files");
      Iterator<File> iter = fileList.iterator();
      long totalDeleted = 0;
      while (iter.hasNext() && deleteQty > 0) {
        if(safeDelete(iter.next())) {
          totalDeleted++;
        }
        // Failed deletions still use up the quota, so the loop never runs past deleteQty attempts.
        deleteQty--;
        if (!isActive.get()) {
          logger.debug("cleanup: queue stopped, skipping");
          return false;
        }
      }
      logger.debug("cleanup: done deleting extra " + totalDeleted + " files");
      
    }
    return true;
  }

  private boolean safeDelete(File file) {
    if (!FileUtil.safeDelete(file)) {
      logger.warn("can't delete old report file "+file);
      return false;
    } else {
      return true;
    }
    
  }
  
}
