/*
 * Abstracts a source of the current time in milliseconds, with its age and status flags, and
 * formats log timestamps in UTC. Two fixed implementations live here: a local clock shifted by a
 * stored offset, and an empty one that reports not initialized. EMPTY is a shared instance of the
 * empty one.
 */
package com.evbetia.player.util.ntp;

import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ClockTime {

    public abstract boolean isInitialized();

    public abstract boolean hasErrors();

    public abstract long getTime();

    public abstract long getSinceReceived();

    public abstract String getDebugInfo(ClockTime previous);

    public abstract boolean isReceivedOnline();

    /**
     * Appends a literal U after the milliseconds to mark UTC; FastDateFormat is thread-safe, so
     * these shared instances serve all callers.
     */
    public static final FastDateFormat LOG_TIME_FORMATTER = FastDateFormat.getInstance(
            "HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));

    public static final FastDateFormat LOG_DATE_FORMATTER = FastDateFormat.getInstance(
            "dd/MM/yy HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));

    public static final ClockTime EMPTY = new EmptyClockInfo("");

    public static String formatLogDate(long time) {
        return LOG_DATE_FORMATTER.format(time);
    }

    public static String formatLogTime(long time) {
        return LOG_TIME_FORMATTER.format(time);
    }

    /**
     * Current time is the system clock plus systemMsOffset, and age counts from systemMsReceived
     * on that same clock. It reports itself initialized, but with errors and not received online.
     */
    public static class LocalClockTime extends ClockTime {

        final long systemMsOffset;
        final long systemMsReceived;

        public LocalClockTime(long systemMsOffset, long systemMsReceived) {
            this.systemMsOffset = systemMsOffset;
            this.systemMsReceived = systemMsReceived;
        }

        @Override
        public boolean hasErrors() {
            return true;
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public long getTime() {
            return System.currentTimeMillis() + systemMsOffset;
        }

        @Override
        public long getSinceReceived() {
            return System.currentTimeMillis() - systemMsReceived;
        }

        @Override
        public String getDebugInfo(ClockTime previous) {
            // localOffset re-derives systemMsOffset from two clock reads, so it can be off by a
            // millisecond if the clock ticks between them.
            return "{" +
                    "localOffset: " + (getTime() - System.currentTimeMillis()) + "ms" +
                    ", received: " + getSinceReceived() + "ms ago" +
                    "}";
        }

        @Override
        public boolean isReceivedOnline() {
            return false;
        }
    }

    /**
     * Placeholder with no time: getTime gives 0, and getSinceReceived gives Integer.MAX_VALUE
     * rather than a real age.
     */
    public static class EmptyClockInfo extends ClockTime {

        public EmptyClockInfo(String message) {
        }

        @Override
        public boolean hasErrors() {
            return true;
        }

        @Override
        public boolean isInitialized() {
            return false;
        }

        @Override
        public boolean isReceivedOnline() {
            return false;
        }

        @Override
        public long getTime() {
            return 0;
        }

        @Override
        public long getSinceReceived() {
            return Integer.MAX_VALUE;
        }

        @Override
        public String getDebugInfo(ClockTime previous) {
            return "{empty}";
        }
    }
}
