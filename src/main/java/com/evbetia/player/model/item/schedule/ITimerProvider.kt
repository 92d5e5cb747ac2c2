/*
 * Injectable factory that lets schedule code obtain java.util.Timer instances.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

interface ITimerProvider {
    fun createTimer(): Timer
}
