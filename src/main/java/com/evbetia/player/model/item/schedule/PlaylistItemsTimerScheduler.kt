/*
 * Turns the schedules of playlist items into java.util.Timer tasks that start or stop playback
 * through the IStartStopSchedule callback. register cancels the current timer and makes a new one
 * from the injected provider. For each schedule with forceStartTime set, it then adds one-shot
 * tasks at date-range bounds, daily tasks at hour-of-day bounds and weekly tasks for the chosen
 * weekdays. Each task checks again, when it fires, whether play is allowed, so a start goes
 * through only when allowed and a stop only when not. unregister cancels the shared timer, and
 * nothing runs again until register is called.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.PlaylistModel
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.ui.IStartStopSchedule
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.LocalTimeProvider
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.koin.java.KoinJavaComponent.inject

class PlaylistItemsTimerScheduler(private val startStopScheduleCallback: IStartStopSchedule) :
    Loggable(), IPlaylistItemScheduler {
    private val timerProvider by inject<ITimerProvider>(ITimerProvider::class.java)
    /**
     * Replaced on every register, because a cancelled Timer throws IllegalStateException when a
     * new task is scheduled on it.
     */
    private var timer: Timer = timerProvider.createTimer()
    private val scheduleValidator by inject<PlayScheduleValidator>(PlayScheduleValidator::class.java)
    private val scheduleConverter by inject<PlayScheduleDaysConverter>(PlayScheduleDaysConverter::class.java)
    private val stringDateUtil by inject<StringDateUtil>(StringDateUtil::class.java)
    private val dateProvider by inject<LocalTimeProvider>(LocalTimeProvider::class.java)
    override fun register(playlists: List<PlaylistModel>) {
        logDebug("register")

        // Cancelling first drops every task from the previous registration, so calling register
        // again does not stack duplicate timers.
        timer.cancel()
        timer = timerProvider.createTimer()

        playlists.forEach { playlist ->
            playlist.playlistItems.forEach { item ->
                item.scheduling?.schedules?.forEach { schedule ->
                    if (schedule.timingOptions?.forceStartTime == true) {
                        scheduleDateRange(schedule, item)
                        scheduleDaytimeRange(schedule, item)
                        scheduleDaysOfWeek(schedule, item)
                        // With forceDuration also set, the item starts at once if the schedule
                        // allows play now, rather than waiting for the next boundary.
                        if (schedule.timingOptions?.forceDuration == true) {
                            startScheduleIfAllowed(schedule, item)
                        }
                    }
                }
            }
        }
    }

    private fun scheduleDateRange(
        schedule: Schedule,
        item: PlaylistItem<*>
    ) {
        val now = Calendar.getInstance().time
        schedule.dates?.forEach { dateRange ->
            val yearlyRecurring: Boolean = dateRange.isYearlyRecurring ?: false
            if (dateRange.from != null) {
                val timeDateFrom = stringDateUtil.stringToDate(
                    dateRange.from,
                    now,
                    yearlyRecurring
                )
                logDebug("setting timer for dateRange.from: $timeDateFrom")
                // Timer.schedule with a Date that is already past runs the task at once, so a past
                // start bound triggers an immediate start check.
                registerTimer({ startScheduleIfAllowed(schedule, item) }, timeDateFrom)
            }

            if (dateRange.to != null) {
                val timeDateTo = stringDateUtil.stringToDate(
                    dateRange.to,
                    now,
                    yearlyRecurring
                )
                logDebug("setting timer for dateRange.to: $timeDateTo")
                registerTimer({ stopScheduleIfNotAllowed(schedule, item) }, timeDateTo)
            }
        }
    }

    private fun scheduleDaytimeRange(
        schedule: Schedule,
        item: PlaylistItem<*>
    ) {
        schedule.hoursOfDay?.forEach { daytimeRange ->
            if (daytimeRange.from != null) {
                // Seconds until the next occurrence of this second-of-day; the result is never
                // zero or negative, because passed times roll over to tomorrow.
                val delayFrom = calculateStartTime(daytimeRange.from)
                val delayFromMs = secToMillis(delayFrom)
                logDebug(
                    "setting timer for daytimeRange.from: $delayFromMs with interval: 86400000"
                )
                // The period of 86400000 ms is 24 hours, so this start check repeats at the same
                // time every day.
                registerTimer(
                    { startScheduleIfAllowed(schedule, item) },
                    delayFromMs,
                    86400000L
                )
            }
            if (daytimeRange.to != null) {
                val delayTo = calculateStartTime(daytimeRange.to)
                val delayToMs = secToMillis(delayTo)
                logDebug(
                    "setting timer for daytimeRange.to: $delayToMs with interval: 86400000"
                )
                registerTimer(
                    { stopScheduleIfNotAllowed(schedule, item) },
                    delayToMs,
                    86400000L
                )
            }
        }
    }

    private fun scheduleDaysOfWeek(
        schedule: Schedule,
        item: PlaylistItem<*>
    ) {
        // Null, every day (bits 0-6 all set, as in 127 or 255) and 0 get no weekday timers.
        if (schedule.daysOfWeek != null && (schedule.daysOfWeek!! and 127) != 127 && schedule.daysOfWeek != 0) {
            val currentDate = dateProvider.currentDate
            // The converter gets today's value from the time provider along with the weekday
            // bitmask; each pair it returns gives a start delay (left) and a stop delay (right).
            val window = scheduleConverter.convertToStartStopIntervals(
                currentDate.day,
                schedule.daysOfWeek!!
            )

            window.forEach {
                logDebug("setting timer for daysOfWeek.from: ${it.left} with interval: 604800000")
                // Delays are in milliseconds, and the period of 604800000 ms is seven days, so
                // each weekday window recurs weekly.
                registerTimer(
                    { startScheduleIfAllowed(schedule, item) },
                    it.left,
                    604800000L
                )

                logDebug("setting timer for daysOfWeek.to: ${it.right} with interval: 604800000")
                registerTimer(
                    { stopScheduleIfNotAllowed(schedule, item) },
                    it.right,
                    604800000L
                )
            }
        }
    }

    /**
     * Both overloads put tasks on the one shared timer, whose single background thread runs the
     * callbacks off the caller's thread.
     */
    private fun registerTimer(function: () -> Unit, date: Date) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                function()
            }
        }, date)
    }

    private fun registerTimer(function: () -> Unit, delay: Long, period: Long) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                function()
            }
        }, delay, period)
    }

    /**
     * The stop goes through only when play is no longer allowed, so an overlapping range that
     * still permits play keeps the item running.
     */
    private fun stopScheduleIfNotAllowed(
        schedule: Schedule,
        item: PlaylistItem<*>
    ) {
        if (!isAllowedToPlay(schedule, item)) {
            logDebug("onStopSchedule")
            startStopScheduleCallback.onStopSchedule(item, schedule)
        } else {
            logDebug("onStopSchedule not allowed")
        }
    }

    private fun startScheduleIfAllowed(
        schedule: Schedule,
        item: PlaylistItem<*>
    ) {
        if (isAllowedToPlay(schedule, item)) {
            logDebug("onStartSchedule")
            startStopScheduleCallback.onStartSchedule(
                PlaylistItemTrigger(item, "schedule", 0L),
                schedule
            )
        } else {
            logDebug("onStartSchedule not allowed")
        }
    }

    /**
     * The schedule validator and the item itself must both allow play.
     */
    fun isAllowedToPlay(schedule: Schedule, item: PlaylistItem<*>): Boolean =
        scheduleValidator.isAllowedToPlaySchedule(schedule) && item.isPlaylistAllowedToPlay()

    /**
     * Negative when the target second-of-day has already passed today.
     */
    private fun calculateDelay(since: Long): Long = since - dateProvider.currentDayTimeInSeconds

    private fun calculateStartTime(since: Int): Long {
        return calculateStartTime(since.toLong())
    }

    /**
     * Example: target 3600 (01:00) at current time 7200 (02:00) gives delay -3600, which is not
     * above zero, so the result is -3600 + 86400 = 82800 s, which is 01:00 tomorrow; a delay of
     * exactly 0 becomes 86400.
     */
    fun calculateStartTime(since: Long): Long {
        val delay = calculateDelay(since)
        return if (delay > 0) {
            delay
        } else calculateNextDayOccurrence(delay)
    }

    override fun unregister() {
        logDebug("unregister")
        // The cancelled timer accepts no further tasks until register creates a new one.
        timer.cancel()
    }

    private fun calculateNextDayOccurrence(delay: Long): Long {
        return delay + 86400L
    }
}
