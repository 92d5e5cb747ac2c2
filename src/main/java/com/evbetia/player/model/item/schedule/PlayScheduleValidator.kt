/*
 * Decides whether content may play now, based on a SchedulingConfig. Each schedule's date ranges
 * and hours-of-day ranges are expanded into combinations. Every combination is checked against the
 * current date, time and weekday through the injected StringDateUtil, and any combination that
 * passes allows play.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.schedule.models.DateRange
import com.evbetia.player.model.item.schedule.models.DaytimeRange
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.model.item.schedule.models.SchedulingConfig
import com.evbetia.player.util.StringDateUtil

import org.koin.java.KoinJavaComponent.inject

open class PlayScheduleValidator() : Loggable() {
    val stringDateUtil by inject<StringDateUtil>(StringDateUtil::class.java)

    /**
     * All three checks must pass. Null bounds go straight to StringDateUtil, and its handling of
     * them decides the result.
     */
    private fun isAllowedToPlay(
        dateFrom: String?,
        dateTo: String?,
        timeFrom: Int?,
        timeTo: Int?,
        daysOfWeek: Int?,
        isYearlyEnabled: Boolean
    ): Boolean {
        val isDateAllowed = stringDateUtil.isCurrentDateBetween(
            dateFrom,
            dateTo,
            isYearlyEnabled
        )
        val isTimeAllowed =
            stringDateUtil.isCurrentTimeWithinRecurrenceTime(timeFrom, timeTo)
        val isDayAllowed = stringDateUtil.isCurrentDayWithinSelectedDays(
            daysOfWeek
        )
        return isDateAllowed && isTimeAllowed && isDayAllowed
    }

    /**
     * Schedules are alternatives, so the first one that allows play returns true. A null config or
     * an empty schedule list allows play.
     */
    fun isAllowedToPlay(config: SchedulingConfig?): Boolean {
        val scheduleList = config?.schedules
        if (scheduleList.isNullOrEmpty()) {
            return true
        }
        scheduleList.forEach { schedule ->
            if (isAllowedToPlaySchedule(schedule)) {
                return true
            }
        }
        return false
    }

    fun isAllowedToPlaySchedule(schedule: Schedule?): Boolean {
        if (schedule == null) {
            return true
        }

        // With neither dates nor hours, only the weekday mask restricts play.
        if (schedule.dates.isNullOrEmpty() && schedule.hoursOfDay.isNullOrEmpty()) {
            return isAllowedToPlay(
                null,
                null,
                schedule.daysOfWeek
            )
        }

        if (schedule.dates.isNullOrEmpty()) {
            schedule.hoursOfDay?.forEach {
                if (isAllowedToPlay(
                        null,
                        it,
                        schedule.daysOfWeek
                    )
                ) {
                    return true
                }
            }
        } else if (schedule.hoursOfDay.isNullOrEmpty()) {
            schedule.dates?.forEach {
                if (isAllowedToPlay(
                        it,
                        null,
                        schedule.daysOfWeek
                    )
                ) {
                    return true
                }
            }
        } else {
            // When both lists are present, every pairing of date and hour is tried: two dates and
            // three hour ranges give up to six checks.
            schedule.dates?.forEach { date ->
                schedule.hoursOfDay?.forEach { daytime ->
                    if (isAllowedToPlay(
                            date,
                            daytime,
                            schedule.daysOfWeek
                        )
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Unpacks the range objects into their bounds. Yearly recurrence defaults to false when no
     * date range is given.
     */
    private fun isAllowedToPlay(
        date: DateRange?,
        daytime: DaytimeRange?,
        daysOfWeek: Int?
    ): Boolean {
        return isAllowedToPlay(
            date?.from,
            date?.to,
            daytime?.from,
            daytime?.to,
            daysOfWeek,
            date?.isYearlyRecurring ?: false
        )
    }

    /**
     * Unlike isAllowedToPlay, a null config or no schedules gives false. A true result needs a
     * schedule with forceDuration set that also allows play now.
     */
    fun isLoopedOnSchedule(config: SchedulingConfig?): Boolean {
        val scheduleList = config?.schedules ?: return false
        scheduleList.forEach { schedule ->
            if (schedule.timingOptions?.forceDuration == true && isAllowedToPlaySchedule(schedule)) return true
        }
        return false
    }
}
