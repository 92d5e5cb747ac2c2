/*
 * Holds one date window as raw from and to strings plus an optional yearly-recurrence flag, each
 * marked for Gson with @Expose. Equality and hashing cover all three fields, so windows can be
 * compared inside a Schedule's dates list.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

@Suppress("unused")
class DateRange(
        @Expose val from: String? = null,
        @Expose val to: String? = null,
        @Expose val isYearlyRecurring: Boolean? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Requires the exact same runtime class, so null or any other type is never equal.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val dateRange = other as DateRange
        if (from != dateRange.from) {
            return false
        }
        if (to != dateRange.to) {
            return false
        }
        return isYearlyRecurring == dateRange.isYearlyRecurring
    }

    override fun hashCode(): Int {
        return Objects.hashCode(from, to, isYearlyRecurring)
    }

    override fun toString(): String {
        return "DateRange(from=$from, to=$to, isYearlyRecurring=$isYearlyRecurring)"
    }
}
