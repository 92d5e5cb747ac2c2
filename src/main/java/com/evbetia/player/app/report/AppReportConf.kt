/*
 * Holds the two fixed report save configurations, one for play counts and one for impressions,
 * exposed to Java as static getters through JvmStatic. Both start after 120 seconds and share the
 * same queue thresholds, and they differ in storage location, timing and cleanup.
 */
package com.evbetia.player.app.report

import com.evbetia.player.app.report.file.ReportSaveWorkerConf

class AppReportConf {

    companion object {
        /**
         *  queue <1000 flush event
         *  queue >1200 stop caching
         */
        @JvmStatic
        val playCountSaveConf = ReportSaveWorkerConf(
            name = "PlayCount",
            directoryName = "play",
            fileExtension = "mpr",
            queueSizeFlushTrigger = 1000,
            queueOverflowDiscard = 1200,
            queueFlushIntervalSec = 120, //2 min
            initDelaySec = 120,
            cleanupFileAge = 1 * 1000L * 3600 * 24 * 30,
            maxFileCount = 10000,
        )

        /**
         * Impressions flush every 15 * 60 = 900 seconds instead of 120 and keep at most 500 files.
         * Their cleanupFileAge is 2 * 3600 * 24 * 1000 = 172,800,000, which is two days in
         * milliseconds, against 2,592,000,000, or thirty days, for play counts.
         */
        @JvmStatic
        val impressionSaveConf = ReportSaveWorkerConf(
            name = "Impression",
            directoryName = "impression",
            fileExtension = "imr",
            queueSizeFlushTrigger = 1000,
            queueOverflowDiscard = 1200,
            queueFlushIntervalSec = 15 * 60,
            initDelaySec = 120,
            cleanupFileAge = 2 * 3600 * 24 * 1000L,
            maxFileCount = 500
        )
    }
}
