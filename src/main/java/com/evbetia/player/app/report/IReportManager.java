/*
 * Declares the three reporting calls the player makes, and the immutable value objects that carry
 * one play's keys, duration and count. WidgetPlayReport adds a media key, widget name, size, flags
 * and click count to ItemPlayReport. AppReportManager copies these fields into media and
 * impression entries.
 */
package com.evbetia.player.app.report;

public interface IReportManager {
    class ItemPlayReport {
        public final String companyKey;

        public final String screenKey;

        public final String mainPlaylistKey;
        public final String playlistKey;

        public final String creativeKey;

        public final long duration;
        public final int count;

        public ItemPlayReport(String companyKey, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, long duration, int count) {
            this.companyKey = companyKey;
            this.screenKey = screenKey;
            this.mainPlaylistKey = mainPlaylistKey;
            this.playlistKey = playlistKey;
            this.creativeKey = creativeKey;
            this.duration = duration;
            this.count = count;
        }
    }

    class WidgetPlayReport extends ItemPlayReport {

        public final String mediaKey;

        public final String widgetName;
        public final int w;
        public final int h;
        public final String flags;
        public final int clickCount;

        public WidgetPlayReport(
                String companyKey,
                String screenKey,
                String mainPlaylistKey,
                String playlistKey,
                String creativeKey,
                String mediaKey,
                String widgetName,
                int w,
                int h,
                String flags,
                long duration,
                int count,
                int clickCount) {
            super(companyKey, screenKey, mainPlaylistKey, playlistKey, creativeKey, duration, count);
            this.mediaKey = mediaKey;
            this.widgetName = widgetName;
            this.w = w;
            this.h = h;
            this.flags = flags;
            this.clickCount = clickCount;
        }
    }

    /**
     * Both play methods take an ImpressionData, whose flags decide whether a play-count entry, an
     * impression entry, both or neither are produced.
     */
    void reportItemPlay(ItemPlayReport report, ImpressionData impressionData);

    void reportWidgetPlay(WidgetPlayReport report, ImpressionData impressionData);

    void reportEvent(String category, String action, long value);
}
