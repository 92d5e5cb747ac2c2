/*
 * Gives subclasses logging helpers that forward to the app logger with the object itself as the
 * tag, so log levels are checked per object.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

/**
 * Base of objects that log with themselves as tag, through the app logger.
 */
public class Loggable {

    /**
     * Lets a caller skip building a debug message when that level is off for this object.
     */
    protected boolean isLogDebug() {
        return AppContext.logger().isDebug(this);
    }

    protected boolean isLogTrace() {
        return AppContext.logger().isTrace(this);
    }

    protected void logTrace(String msg) {
        AppContext.logger().trace(this, msg);
    }

    protected void logDebug(String msg) {
        AppContext.logger().debug(this, msg);
    }

    protected void logInfo(String msg) {
        AppContext.logger().info(this, msg);
    }

    protected void logWarning(String msg) {
        AppContext.logger().warn(this, msg);
    }

    protected void logWarning(String msg, Throwable t) {
        AppContext.logger().warn(this, msg, t);
    }

    protected void logError(String msg) {
        AppContext.logger().error(this, msg);
    }

    protected void logError(String msg, Throwable t) {
        AppContext.logger().error(this, msg, t);
    }
}
