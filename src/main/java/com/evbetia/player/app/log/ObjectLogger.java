/*
 * Binds an ILogger to a fixed owner, which serves as the tag, so callers pass only the message.
 * The prefix is built once in the constructor and put in front of every message, while the level
 * checks ask the logger about the same owner.
 */
package com.evbetia.player.app.log;

/**
 * Logger bound to an owner, used as the tag; an optional name prefixes every message.
 */
public class ObjectLogger {

    private final ILogger logger;
    private final Object owner;
    private final String prefix;

    public ObjectLogger(ILogger logger, Object owner) {
        this(logger, owner, null);
    }

    public ObjectLogger(ILogger logger, Object owner, String name) {
        this.logger = logger;
        this.owner = owner;
        // A null or empty name gives no prefix; the name "net" gives "[net] ", so the message "up"
        // is logged as "[net] up".
        this.prefix = name == null || name.isEmpty() ? "" : "[" + name + "] ";
    }

    public boolean isLogTrace() {
        return logger.isTrace(owner);
    }

    public boolean isLogDebug() {
        return logger.isDebug(owner);
    }

    public void trace(String msg) {
        logger.trace(owner, prefix + msg);
    }

    public void debug(String msg) {
        logger.debug(owner, prefix + msg);
    }

    public void info(String msg) {
        logger.info(owner, prefix + msg);
    }

    public void warn(String msg) {
        logger.warn(owner, prefix + msg);
    }

    /**
     * Logs exactly like warn(String); only this name also has an overload that takes a throwable.
     */
    public void warning(String msg) {
        logger.warn(owner, prefix + msg);
    }

    public void warning(String msg, Throwable t) {
        logger.warn(owner, prefix + msg, t);
    }

    public void error(String msg) {
        logger.error(owner, prefix + msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(owner, prefix + msg, t);
    }
}
