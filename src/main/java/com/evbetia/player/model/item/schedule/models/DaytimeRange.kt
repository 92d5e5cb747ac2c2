/*
 * Holds one time-of-day window as nullable integer bounds, compared and hashed by both bounds.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

/**
 * The bounds are not checked here; the legacy converter fills them with recurrence times such as 0
 * and 86400.
 */
@Suppress("unused")
class DaytimeRange(
        @Expose val from: Int? = null,
        @Expose val to: Int? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as DaytimeRange
        if (from != that.from) {
            return false
        }
        return to == that.to
    }

    override fun hashCode(): Int {
        return Objects.hashCode(from, to)
    }

    override fun toString(): String {
        return "DaytimeRange(from=$from, to=$to)"
    }
}
