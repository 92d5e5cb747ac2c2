/*
 * Holds the reporting switches for one play. The key-taking constructor enables impressions and
 * maps a null key to an empty one, while the no-argument constructor leaves them disabled. Play
 * counting stays false until enablePlayCount sets it.
 */
package com.evbetia.player.app.report;

public class ImpressionData {

    final String impressionKey;
    final boolean isImpressionEnabled;
    boolean isPlayCountEnabled;

    public ImpressionData(String impressionKey) {
        this.impressionKey = impressionKey == null ? "" : impressionKey;
        this.isImpressionEnabled = true;
    }

    public ImpressionData() {
        this.impressionKey = "";
        this.isImpressionEnabled = false;
    }

    public boolean isImpressionEnabled() {
        return isImpressionEnabled;
    }

    public boolean isPlayCountEnabled() {
        return isPlayCountEnabled;
    }

    public boolean isReportingEnabled() {
        return isImpressionEnabled || isPlayCountEnabled;
    }

    public void enablePlayCount(boolean enablePlayCount) {
        this.isPlayCountEnabled = enablePlayCount;
    }
}
