package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAndroidAppContext;

/**
 * App logger. The tag may be any object: a String is used as is, a Class by its simple name and
 * any other object by the simple name of its class.
 */
public interface ILogger {

    void trace(Object tag, String msg);

    void debug(Object tag, String msg);

    void debug(Object tag, String msg, Throwable t);

    void info(Object tag, String msg);

    void warn(Object tag, String msg);

    void warn(Object tag, String msg, Throwable t);

    void error(Object tag, String msg);

    void error(Object tag, String msg, Throwable t);

    void wtf(Object tag, String msg, Throwable t);

    boolean isDebug(Object tag);

    boolean isTrace(Object tag);

    /**
     * Detailed (reflective) dumps of models and views in trace output.
     */
    boolean isViewTraceEnabled();

    void setDebug(boolean debug);

    /**
     * Writes buffered lines of the log recording to its file.
     */
    void forceFlush();

    /**
     * Re-reads the log file settings (count and total size) from the context's preferences.
     */
    void updateFromContext(IAndroidAppContext appContext);
}
