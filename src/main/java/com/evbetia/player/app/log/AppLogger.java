/*
 * Every logging method goes through log or wtf, which print to android.util.Log and then hand the
 * same line to record. record writes to the current file under this object's lock and opens a new
 * file once the size limit is reached; openNewFile first removes the oldest files. Nothing is
 * recorded until updateFromContext has set the directory and setRecording(true) has been called,
 * in either order. Turning recording off closes the file, and a write failure turns it off by
 * itself.
 */
package com.evbetia.player.app.log;

import android.content.Context;
import android.util.Log;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * ILogger over android.util.Log. Debug lines need the debug switch (preference "logDebug");
 * trace lines also need the tag to be loggable at VERBOSE (adb shell setprop log.tag.TAG VERBOSE),
 * and the tag "ViewTrace" switches the detailed view trace. While recording is on, every logged
 * line is also appended to rotating files in filesDir/logs.
 */
public class AppLogger implements ILogger {

    static final String VIEW_TRACE_TAG = "ViewTrace";
    static final String PREF_FILES_COUNT = "logFilesCount";
    /**
     * Total size of the log files in megabytes.
     */
    static final String PREF_TOTAL_SIZE = "logTotalSize";
    static final int DEFAULT_FILES_COUNT = 5;
    static final int DEFAULT_TOTAL_SIZE_MB = 10;

    private static final FastDateFormat LINE_TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    private static final FastDateFormat FILE_TIME = FastDateFormat.getInstance("yyyyMMdd-HHmmss-SSS");
    /**
     * Indexed by the android.util.Log priority value: VERBOSE (2) gives 'V' and ASSERT (7) gives
     * 'A'; the first two characters only fill indices 0 and 1.
     */
    private static final String PRIORITIES = "??VDIWEA";

    private volatile boolean debug;

    // guarded by this
    private File logDir;
    private int filesCount = DEFAULT_FILES_COUNT;
    /**
     * With the defaults this is 10 * 1048576 / 5 = 2,097,152 characters per file.
     */
    private long maxFileSize = DEFAULT_TOTAL_SIZE_MB * 1024L * 1024L / DEFAULT_FILES_COUNT;
    private boolean recording;
    private Writer writer;
    private long fileSize;

    @Override
    public void trace(Object tag, String msg) {
        if (isTrace(tag)) {
            log(Log.VERBOSE, tag, msg, null);
        }
    }

    @Override
    public void debug(Object tag, String msg) {
        debug(tag, msg, null);
    }

    @Override
    public void debug(Object tag, String msg, Throwable t) {
        if (isDebug(tag)) {
            log(Log.DEBUG, tag, msg, t);
        }
    }

    @Override
    public void info(Object tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    @Override
    public void warn(Object tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    @Override
    public void warn(Object tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

    @Override
    public void error(Object tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    @Override
    public void error(Object tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    @Override
    public void wtf(Object tag, String msg, Throwable t) {
        // Uses Log.wtf instead of log, so it is never gated by the debug switch, and it is
        // recorded with ASSERT priority.
        String tagName = tagName(tag);
        Log.wtf(tagName, msg, t);
        record(Log.ASSERT, tagName, msg, t);
    }

    @Override
    public boolean isDebug(Object tag) {
        // The tag is not used: debug output is on or off for all tags together.
        return debug;
    }

    @Override
    public boolean isTrace(Object tag) {
        return debug && isLoggable(tagName(tag), Log.VERBOSE);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return debug && isLoggable(VIEW_TRACE_TAG, Log.VERBOSE);
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public synchronized void forceFlush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                Log.w(tagName(this), "flushing the log file has failed", e);
            }
        }
    }

    @Override
    public void updateFromContext(IAndroidAppContext appContext) {
        Context context = appContext.getContext();
        // list and text preferences store strings, so the values are read whatever their type
        Map<String, ?> prefs = context.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE).getAll();
        // Values below 1 are raised to 1, and missing or non-numeric values use the defaults. For
        // example, logFilesCount "4" and logTotalSize "20" give 20 * 1048576 / 4 = 5,242,880 per
        // file.
        int files = Math.max(1, toInt(prefs.get(PREF_FILES_COUNT), DEFAULT_FILES_COUNT));
        long totalBytes = Math.max(1, toInt(prefs.get(PREF_TOTAL_SIZE), DEFAULT_TOTAL_SIZE_MB)) * 1024L * 1024L;
        // An open file is kept, so new limits apply to it from the next write and the new
        // directory from the next rotation.
        synchronized (this) {
            logDir = new File(context.getFilesDir(), "logs");
            filesCount = files;
            maxFileSize = totalBytes / files;
        }
    }

    /**
     * Starts or stops copying log lines to the log files; the directory comes from
     * {@link #updateFromContext}.
     */
    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
        if (!recording) {
            closeFile();
        }
    }

    private void log(int priority, Object tag, String msg, Throwable t) {
        String tagName = tagName(tag);
        Log.println(priority, tagName, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
        record(priority, tagName, msg, t);
    }

    private synchronized void record(int priority, String tagName, String msg, Throwable t) {
        if (!recording || logDir == null) {
            return;
        }
        StringBuilder line = new StringBuilder()
                .append(LINE_TIME.format(System.currentTimeMillis())).append(' ')
                .append(PRIORITIES.charAt(priority)).append('/').append(tagName).append(": ").append(msg).append('\n');
        if (t != null) {
            line.append(Log.getStackTraceString(t)).append('\n');
        }
        try {
            // The size is counted in characters and checked before each write. A file is closed
            // once it has reached the limit, and its last line may go past it.
            if (writer == null || fileSize >= maxFileSize) {
                openNewFile();
            }
            writer.write(line.toString());
            fileSize += line.length();
            // Lines below WARN stay buffered until forceFlush, a later warning or the file is
            // closed.
            if (priority >= Log.WARN) {
                writer.flush();
            }
        } catch (IOException e) {
            // a log that cannot be written stops the recording instead of failing every line
            recording = false;
            closeFile();
            Log.w(tagName(this), "log recording stopped, writing to " + logDir + " has failed", e);
        }
    }

    private void openNewFile() throws IOException {
        closeFile();
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            throw new IOException("can't create " + logDir);
        }
        // names sort by creation time, so the oldest files are removed first
        File[] files = logDir.listFiles((dir, name) -> name.startsWith("player-") && name.endsWith(".log"));
        // Makes room for the new file, which fills the last slot. With filesCount 5 and 7 existing
        // files, i runs from 0 to 2, so three files are deleted and four plus the new one remain.
        // A file that cannot be deleted is only logged.
        if (files != null && files.length >= filesCount) {
            Arrays.sort(files);
            for (int i = 0; i <= files.length - filesCount; i++) {
                if (!files[i].delete()) {
                    Log.w(tagName(this), "can't delete old log file " + files[i]);
                }
            }
        }
        // The name has millisecond precision. If the directory cannot be created, the exception
        // reaches record, which stops recording.
        writer = new BufferedWriter(new FileWriter(new File(logDir, "player-" + FILE_TIME.format(System.currentTimeMillis()) + ".log")));
        fileSize = 0;
    }

    private void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(tagName(this), "closing the log file has failed", e);
            }
            writer = null;
        }
    }

    private static int toInt(Object value, int defaultValue) {
        try {
            // Preferences may hold a String or an Integer, so the value goes through toString
            // before parsing.
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean isLoggable(String tagName, int level) {
        try {
            return Log.isLoggable(tagName, level);
        } catch (IllegalArgumentException e) {
            // tags longer than 23 characters on old platforms
            return false;
        }
    }

    /**
     * A String tag is used as it stands. A Class or object gives its simple name, and an anonymous
     * class, whose simple name is empty, gives its full name.
     */
    static String tagName(Object tag) {
        if (tag == null) {
            return "App";
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        return StringUtils.isEmpty(type.getSimpleName()) ? type.getName() : type.getSimpleName();
    }
}
