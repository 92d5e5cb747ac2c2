/*
 * Holds one aggregated play row, together with the column-text helpers that EventReportEntry also
 * uses. Entries built in memory go through the constructors, which turn null texts into "". They
 * are grouped by getAggregationKey, folded together with aggregate, and written with
 * writeReportEntry. A row read from a file goes through the no-argument constructor and
 * parseReportEntry, which reads the columns in the order they were written. escapeColumn and
 * unescapeColumn replace ';' inside a text, so a text cannot add a column.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Plays of one item or widget, one row of a play-count file: ';'-separated columns headed by the
 * type id and version, as ImpressionReportEntry writes them. Plays of the same screen, playlists,
 * creative, media, widget, size and flags are merged: durations and counts add up and the time
 * is that of the first play.
 */
public class MediaReportEntry implements IAggregatableReportEntry<MediaReportEntry> {

    /**
     * First column of every row; parseReportEntry refuses a row with any other type id.
     */
    public static final char REPORT_TYPE_ID_MEDIA = 'm';
    /**
     * Written as the second column. A row with a higher version is refused on parse, and an older
     * one is accepted and kept in originVersion.
     */
    public static final long REPORT_VERSION = 1L;

    /**
     * ';' inside a text column is written as this pair, so the text cannot split the row.
     */
    private static final String semicolonEscape = ".,";

    /**
     * Package-private and initialised to the current version, so an entry built in memory reports
     * that version; parseReportEntry overwrites it.
     */
    long originVersion = REPORT_VERSION;

    private long time;
    private String screenKey;
    private String mainPlaylistKey;
    private String playlistKey;
    private String creativeKey;
    private String mediaKey;
    private String widgetName;
    /**
     * w and h are part of the aggregation key, so the same media played at two sizes gives two
     * rows. The short constructor passes 0 for both.
     */
    private int w;
    private int h;
    private String flags;
    /**
     * duration, count and clickCount add up on merge and time takes the minimum; every other
     * column is part of the aggregation key.
     */
    private long duration;
    private int count;
    private int clickCount;

    /**
     * For parsing only: the texts stay null and the numbers stay 0 until parseReportEntry runs.
     */
    public MediaReportEntry() {
    }

    public MediaReportEntry(long time, String screenKey, String mainPlaylistKey, String playlistKey,
                            String creativeKey, String mediaKey, String widgetName, int w, int h,
                            String flags, long duration, int count, int clickCount) {
        this.time = time;
        // null texts become "", so a written and parsed entry has the same key
        this.screenKey = safeString(screenKey);
        this.mainPlaylistKey = safeString(mainPlaylistKey);
        this.playlistKey = safeString(playlistKey);
        this.creativeKey = safeString(creativeKey);
        this.mediaKey = safeString(mediaKey);
        this.widgetName = safeString(widgetName);
        this.w = w;
        this.h = h;
        this.flags = safeString(flags);
        this.duration = duration;
        this.count = count;
        this.clickCount = clickCount;
    }

    /**
     * An item play: no widget, size, flags or clicks.
     */
    public MediaReportEntry(long time, String screenKey, String mainPlaylistKey, String playlistKey,
                            String creativeKey, String mediaKey, long duration, int count) {
        // Passes null for the widget and flags, which the main constructor turns into "", and 0
        // for width, height and clicks.
        this(time, screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, null, 0, 0, null,
                duration, count, 0);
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
        return REPORT_TYPE_ID_MEDIA;
    }

    @Override
    public String getAggregationKey() {
        // Example: screen "s", playlists "p" and "q", creative "c", media "x", no widget, size 0x0
        // and no flags give the key "m;s;p;q;c;x;;0;0;".
        return REPORT_TYPE_ID_MEDIA + ";" + escapeColumn(screenKey) + ";" + escapeColumn(mainPlaylistKey)
                + ";" + escapeColumn(playlistKey) + ";" + escapeColumn(creativeKey) + ";" + escapeColumn(mediaKey)
                + ";" + escapeColumn(widgetName) + ";" + w + ";" + h + ";" + escapeColumn(flags);
    }

    @Override
    public void aggregate(MediaReportEntry other) {
        // The earliest time wins whatever order entries are merged in; the other numeric columns
        // are plain sums.
        time = Math.min(time, other.time);
        duration += other.duration;
        count += other.count;
        clickCount += other.clickCount;
    }

    @Override
    public void writeReportEntry(PrintWriter out) throws IOException {
        // Fifteen columns, each ending with ';', in the order parseReportEntry reads them: type
        // id, version, time, six texts, w, h, flags, duration, count and clickCount.
        out.print(getReportTypeId());
        out.print(';');
        out.print(getReportVersion());
        out.print(';');
        out.print(time);
        out.print(';');
        out.print(escapeColumn(screenKey));
        out.print(';');
        out.print(escapeColumn(mainPlaylistKey));
        out.print(';');
        out.print(escapeColumn(playlistKey));
        out.print(';');
        out.print(escapeColumn(creativeKey));
        out.print(';');
        out.print(escapeColumn(mediaKey));
        out.print(';');
        out.print(escapeColumn(widgetName));
        out.print(';');
        out.print(w);
        out.print(';');
        out.print(h);
        out.print(';');
        out.print(escapeColumn(flags));
        out.print(';');
        out.print(duration);
        out.print(';');
        out.print(count);
        out.print(';');
        out.print(clickCount);
        out.print(';');
        out.print('\n');
    }

    @Override
    public void parseReportEntry(long versionId, char reportTypeId, RowTokenizer tok) throws IOException {
        // The type id is checked first, so a row of another type is refused before its version is
        // looked at.
        if (reportTypeId != REPORT_TYPE_ID_MEDIA) {
            throw new IOException(
                    "report type id mismatch, expected " + REPORT_TYPE_ID_MEDIA + " got '" + reportTypeId + "'");
        }
        if (versionId > REPORT_VERSION) {
            throw new IOException("report version mismatch, " + versionId
                    + " can not be greater than parsing instance version " + REPORT_VERSION);
        }
        originVersion = versionId;
        // Reads the columns in exactly the order writeReportEntry writes them; each text column is
        // unescaped after it is read.
        time = tok.nextLongColumn();
        screenKey = unescapeColumn(tok.nextStringColumn());
        mainPlaylistKey = unescapeColumn(tok.nextStringColumn());
        playlistKey = unescapeColumn(tok.nextStringColumn());
        creativeKey = unescapeColumn(tok.nextStringColumn());
        mediaKey = unescapeColumn(tok.nextStringColumn());
        widgetName = unescapeColumn(tok.nextStringColumn());
        w = tok.nextIntColumn();
        h = tok.nextIntColumn();
        flags = unescapeColumn(tok.nextStringColumn());
        duration = tok.nextLongColumn();
        count = tok.nextIntColumn();
        clickCount = tok.nextIntColumn();
    }

    /**
     * null gives an empty column rather than the text "null". Example: "a;b" is written as "a.,b".
     */
    static String escapeColumn(String string) {
        return string == null ? "" : string.replace(";", semicolonEscape);
    }

    /**
     * Reverses escapeColumn on a parsed column. The argument must not be null, because replace is
     * called on it directly.
     */
    static String unescapeColumn(String string) {
        return string.replace(semicolonEscape, ";");
    }

    /**
     * Used by the constructors here and in EventReportEntry, so constructed entries hold ""
     * instead of null.
     */
    static String safeString(String str) {
        return str == null ? "" : str;
    }
}
