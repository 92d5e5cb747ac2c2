/*
 * Wraps the list of Schedule entries under the JSON key schedules and compares configs by that
 * list alone.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evbetia.player.util.Objects

@Suppress("unused")
class SchedulingConfig constructor(
        @Expose @SerializedName("schedules") val schedules: List<Schedule>? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as SchedulingConfig
        return schedules == that.schedules
    }

    override fun hashCode(): Int {
        return Objects.hashCode(schedules)
    }

    override fun toString(): String {
        return "SchedulingConfig(schedules=$schedules)"
    }

    companion object {
        /**
         * A shared config with a null list, returned by the legacy converter when nothing is
         * restricted; because equals looks only at schedules, any SchedulingConfig() equals it.
         */
        @JvmStatic
        val EMPTY_CONFIG = SchedulingConfig()
    }
}
