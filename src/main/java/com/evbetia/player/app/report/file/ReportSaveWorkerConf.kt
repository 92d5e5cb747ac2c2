/*
 * Immutable settings for one report save worker: its file directory and extension, queue size
 * thresholds, timing, and file cleanup limits.
 */
package com.evbetia.player.app.report.file

class ReportSaveWorkerConf(
    val name: String,
    val directoryName: String,
    val fileExtension: String,
    val queueSizeFlushTrigger: Int,
    val queueOverflowDiscard: Int,
    val queueFlushIntervalSec: Int,
    val initDelaySec: Int,
    val cleanupFileAge: Long,
    val maxFileCount: Int,
    val xTrace: Boolean = false,
)
