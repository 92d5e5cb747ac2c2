/*
 * Groups one set of restrictions, namely date windows, a day-of-week mask and time-of-day windows,
 * plus optional timing options. Each is nullable and exposed to Gson, and equality and hashing use
 * all four.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

@Suppress("unused")
class Schedule {

    @Expose
    var timingOptions: TimingOptions? = null
        /**
         * The setter is private and nothing in this class assigns it, so any value here comes from
         * Gson writing the field directly; otherwise it stays null.
         */
        private set
    @Expose
    var dates: List<DateRange>? = null
    @Expose
    var daysOfWeek: Int? = null
    @Expose
    var hoursOfDay: List<DaytimeRange>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val schedule = other as Schedule
        if (dates != schedule.dates) {
            return false
        }
        if (daysOfWeek != schedule.daysOfWeek) {
            return false
        }
        if (hoursOfDay != schedule.hoursOfDay) {
            return false
        }
        return timingOptions == schedule.timingOptions
    }

    override fun hashCode(): Int {
        return Objects.hashCode(dates, daysOfWeek, hoursOfDay, timingOptions)
    }
}
