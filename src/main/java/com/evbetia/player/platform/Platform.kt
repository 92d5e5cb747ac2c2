package com.evbetia.player.platform

import android.net.TrafficStats
import android.os.SystemClock

/**
 * Platform clocks and services; UI is the platform's view factory, set at app start.
 */
object Platform {

    lateinit var UI: IPlatformUI

    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * Tags the sockets this thread opens, for network traffic accounting.
     */
    fun setThreadTrafficStatsTag(tag: Int) {
        TrafficStats.setThreadStatsTag(tag)
    }
}
