/*
 * Callback contract for a schedule starting from a playlist item trigger, and for a schedule
 * stopping for a given playlist item.
 */
package com.evbetia.player.ui

import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.models.Schedule

interface IStartStopSchedule {
    fun onStartSchedule(trigger: PlaylistItemTrigger, activeSchedule: Schedule)
    fun onStopSchedule(playlistItem: PlaylistItem<*>, activeSchedule: Schedule)
}
