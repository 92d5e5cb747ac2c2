/*
 * Writes one impression record as a row of semicolon-terminated columns and reads it back from a
 * RowTokenizer. writeReportEntry emits the type id 'i', the current version and then the fields in
 * a fixed order, ending with a newline. parseReportEntry reads the same columns in the same order;
 * rows older than version 4 lack the timezone-offset and count columns. Only widgetName and
 * impressionKey go through the ';' to ".," escaping on write and its reverse on read.
 * originVersion remembers which version a parsed row came from, while getReportVersion reports the
 * version this class writes.
 */
package com.evbetia.player.app.report.data;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class ImpressionReportEntry implements 
    Serializable, IReportEntry, Cloneable {
  
  public static final char REPORT_TYPE_ID_IMPRESSION = 'i';
  
  /**
   * Replacement for ';' inside escaped columns, so "a;b" is written as "a.,b" and read back as
   * "a;b".
   */
  private static final String semicolonEscape = ".,";
  public static final long serialVersionUID = 4l;
  
  /**
   * Holds the current version for entries built in memory; parseReportEntry overwrites it with the
   * row's version.
   */
  long originVersion = serialVersionUID;

  
  private String playerId;
  private String screenKey;
  private String playlistKey;
  private String creativeKey;
  private String mediaKey;
  private String impressionKey;
  private String widgetName;
  private int timezoneOffsetSec;
  private long playEndUtc;
  private long playDurationMs;
  private long count;
  private long clickCount;
  private String metadata;

  public ImpressionReportEntry() {
    
  }
  
  /**
   * Only mediaKey, impressionKey and widgetName turn null into ""; the other strings are kept as
   * given, and PrintWriter.print writes a null String as "null".
   */
  public ImpressionReportEntry(String playerId, String screenKey, 
      String playlistKey, String creativeKey, String mediaKey, 
      String impressionKey, String widgetName, int timezoneOffsetSec, long playEndUtc,
      long playDurationMs, long count, long clickCount, String metadata) {
    this.playerId = playerId;
    this.screenKey = screenKey;
    this.playlistKey = playlistKey;
    this.creativeKey = creativeKey;
    this.mediaKey = safeString(mediaKey);
    this.impressionKey = safeString(impressionKey);
    this.widgetName = safeString(widgetName);
    this.timezoneOffsetSec = timezoneOffsetSec;
    this.playEndUtc = playEndUtc;
    this.playDurationMs = playDurationMs;
    this.count = count;
    this.clickCount = clickCount;
    this.metadata = metadata;
  }
  
  @Override
  public long getReportOriginVersion() {
    return originVersion;
  }
  
  @Override
  public long getReportVersion() {
    // Reads the static constant through the instance, so the result is always 4 whatever row was
    // parsed.
    return this.serialVersionUID;
  }

  public long getPlayEndUtc() {
    return playEndUtc;
  }

  @Override
  public char getReportTypeId() {
    return REPORT_TYPE_ID_IMPRESSION;
  }

  @Override
  public void writeReportEntry(PrintWriter out) throws IOException {
    // The column order here must match the reads in parseReportEntry; for example, widgetName
    // comes before impressionKey in both.
    out.print(getReportTypeId());
    out.print(';');
    out.print(getReportVersion());
    out.print(';');
    out.print(playerId);
    out.print(';');
    out.print(screenKey);
    out.print(';');
    out.print(playlistKey);
    out.print(';');
    out.print(creativeKey);
    out.print(';');
    out.print(mediaKey);
    out.print(';');
    out.print(escapeColumn(widgetName));
    out.print(';');
    out.print(escapeColumn(impressionKey));
    out.print(';');

    out.print(timezoneOffsetSec);
    out.print(';');
    
    out.print(playEndUtc);
    out.print(';');
    out.print(playDurationMs);
    out.print(';');
    out.print(count);
    out.print(';');
    out.print(clickCount);
    out.print(';');
    out.print(metadata);
    out.print(';');
    out.print('\n');
  }

  private String escapeColumn(String string) {
    if (string == null) {
      return "";
    }
    return string.replace(";", semicolonEscape);
  }
  
  /**
   * A null column comes back as "", matching what escapeColumn writes for a null value.
   */
  private String unescapeColumn(String string) {
    if (string == null) {
      return "";
    }
    return string.replace(semicolonEscape, ";");
  }

  /**
   * For a row read from the start: the type char comes first, then the version as a long, and then
   * the remaining columns.
   */
  public void parseReportEntry(RowTokenizer tok) throws IOException {
    char reportTypeId = tok.nextCharColumn();
    parseReportEntry(tok.nextLongColumn(), reportTypeId, tok);
  }

  @Override
  public void parseReportEntry(long versionId, char reportTypeId, RowTokenizer tok)
      throws IOException {
    // Set before the checks, so a row that is rejected still leaves its version in originVersion.
    originVersion = versionId;
    // Rows from a newer version are refused, and older ones are read with the branches below.
    if (reportTypeId == REPORT_TYPE_ID_IMPRESSION && versionId <= serialVersionUID) {
      playerId = tok.nextStringColumn();
      screenKey = tok.nextStringColumn();
      playlistKey = tok.nextStringColumn();
      creativeKey = tok.nextStringColumn();
      mediaKey = tok.nextStringColumn();
      widgetName = unescapeColumn(tok.nextStringColumn());
      impressionKey = unescapeColumn(tok.nextStringColumn());
      // A version 3 row has no timezone column, so the column after impressionKey is read as
      // playEndUtc, and timezoneOffsetSec keeps its earlier value (0 on a fresh instance).
      if (versionId >= 4l) {
        timezoneOffsetSec = tok.nextIntColumn();
      }
      playEndUtc = tok.nextLongColumn();
      playDurationMs = tok.nextLongColumn();
      // Likewise, a pre-4 row goes straight from playDurationMs to clickCount, and count is not
      // touched.
      if (versionId >= 4l) {
        count = tok.nextLongColumn();
      }
      clickCount = tok.nextLongColumn();
      metadata = tok.nextStringColumn();
    } else if (reportTypeId != REPORT_TYPE_ID_IMPRESSION){
      throw new IOException(
          "report type id mismatch, expected "+REPORT_TYPE_ID_IMPRESSION+" got '"+reportTypeId+"'");
    } else {
     throw new IOException(
         "report version mismatch, "+versionId+
         " can not be greater than parsing instance version "+serialVersionUID);
    }
  }
  
  private static String safeString(String str) {
    return str == null ? "" : str;
  }
  
}
