/*
 * Holds one event row for the play-count report. In-memory entries are grouped by
 * getAggregationKey and folded together with aggregate. Each entry is written by writeReportEntry
 * as a ';'-separated row. A row read from a file is filled by parseReportEntry after the caller
 * has already consumed the type id and version columns. Text escaping and null handling use
 * MediaReportEntry's package-private helpers, so both row types encode text the same way.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Occurrences of one event (category and action), one row of a play-count file in the form of
 * MediaReportEntry. Events of the same category and action are merged: values and counts add up
 * and the time is that of the first event.
 */
public class EventReportEntry implements IAggregatableReportEntry<EventReportEntry> {

    /**
     * First column of every row; parseReportEntry refuses a row with any other type id.
     */
    public static final char REPORT_TYPE_ID_EVENT = 'e';
    /**
     * Written as the second column. On parse, a row with a higher version is refused, and a lower
     * or equal one is accepted and kept in originVersion.
     */
    public static final long REPORT_VERSION = 1L;

    /**
     * Package-private and initialised to the current version, so an entry built in memory reports
     * that version; parseReportEntry overwrites it with the row's version.
     */
    long originVersion = REPORT_VERSION;

    private long time;
    private String category;
    private String action;
    private long value;
    /**
     * A constructed entry counts one occurrence; an entry made with the no-argument constructor
     * has 0 until parseReportEntry fills it from the row.
     */
    private int count;

    /**
     * For parsing only: the texts stay null and the numbers stay 0 until parseReportEntry runs.
     */
    public EventReportEntry() {
    }

    public EventReportEntry(long time, String category, String action, long value) {
        this.time = time;
        // null becomes "", so an entry built in memory has the same key as the same entry after it
        // is written and parsed.
        this.category = MediaReportEntry.safeString(category);
        this.action = MediaReportEntry.safeString(action);
        this.value = value;
        this.count = 1;
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    @Override
    public long getReportVersion() {
        return REPORT_VERSION;
    }

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_EVENT;
    }

    @Override
    public String getAggregationKey() {
        // Example: category "a;b" and action "play" give the key "e;a.,b;play".
        return REPORT_TYPE_ID_EVENT + ";" + MediaReportEntry.escapeColumn(category)
                + ";" + MediaReportEntry.escapeColumn(action);
    }

    @Override
    public void aggregate(EventReportEntry other) {
        // The earliest time wins, so the merged entry keeps the time of the first occurrence
        // whatever order entries are merged in; value and count are plain sums.
        time = Math.min(time, other.time);
        value += other.value;
        count += other.count;
    }

    @Override
    public void writeReportEntry(PrintWriter out) throws IOException {
        // The column order must match the reads in parseReportEntry. Each column, the last one
        // included, ends with ';'. Example row: "e;1;1000;news;play;5;2;".
        out.print(getReportTypeId());
        out.print(';');
        out.print(getReportVersion());
        out.print(';');
        out.print(time);
        out.print(';');
        out.print(MediaReportEntry.escapeColumn(category));
        out.print(';');
        out.print(MediaReportEntry.escapeColumn(action));
        out.print(';');
        out.print(value);
        out.print(';');
        out.print(count);
        out.print(';');
        out.print('\n');
    }

    @Override
    public void parseReportEntry(long versionId, char reportTypeId, RowTokenizer tok) throws IOException {
        // The type id is checked first, so a row of another type is refused before its version is
        // looked at.
        if (reportTypeId != REPORT_TYPE_ID_EVENT) {
            throw new IOException(
                    "report type id mismatch, expected " + REPORT_TYPE_ID_EVENT + " got '" + reportTypeId + "'");
        }
        if (versionId > REPORT_VERSION) {
            throw new IOException("report version mismatch, " + versionId
                    + " can not be greater than parsing instance version " + REPORT_VERSION);
        }
        originVersion = versionId;
        // Reads the columns in exactly the order writeReportEntry writes them.
        time = tok.nextLongColumn();
        category = MediaReportEntry.unescapeColumn(tok.nextStringColumn());
        action = MediaReportEntry.unescapeColumn(tok.nextStringColumn());
        value = tok.nextLongColumn();
        count = tok.nextIntColumn();
    }
}
