/*
 * Returns a new java.util.Timer on each call, so a cancelled timer can be replaced.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

class TimerProvider : ITimerProvider {
    override fun createTimer(): Timer {
        return Timer()
    }
}
