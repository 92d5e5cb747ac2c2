/*
 * Adds a company key, fixed at construction, to an impression entry. Every other field goes
 * through the parent constructor, so its null-to-empty handling applies. The writeReportEntry
 * inherited unchanged here does not include the key in the row.
 */
package com.evbetia.player.app.report.data;

public class ImpressionReportQueueEntry extends ImpressionReportEntry {
  
  public final String companyKey;

  public ImpressionReportQueueEntry(
      String playerId, String companyKey, String screenKey, 
      String playlistKey, String creativeKey, String mediaKey, String impressionKey, 
      String widgetName, int timezoneOffsetSec, long playEndUtc, long playDurationMs, 
      long count, long clickCount, String metadata) {
    super(playerId, screenKey, playlistKey, creativeKey, mediaKey, impressionKey, widgetName, 
        timezoneOffsetSec, playEndUtc, playDurationMs, count, clickCount, metadata);
    this.companyKey = companyKey;
  }

}
