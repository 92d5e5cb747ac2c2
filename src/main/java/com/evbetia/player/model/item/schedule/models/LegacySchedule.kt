/*
 * Carries the older flat scheduling fields: start and expire date strings, start and expire
 * recurrence times, and a day mask. They are all private and leave the object only through
 * asSchedulingConfig, which hands them to SchedulingLegacyConverter to build the nested
 * SchedulingConfig. Equality and hashing compare all five fields.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

@Suppress("unused")
class LegacySchedule(
        @Expose private val expireDate: String? = null,
        @Expose private val startDate: String? = null,
        @Expose private val startReccurenceTime: Int? = null,
        @Expose private val expireReccurenceTime: Int? = null,
        @Expose private val selectedReccurenceDays: Int? = null
) {

    /**
     * Passes startDate before expireDate, the reverse of the constructor order, to match
     * createConfig's parameter list; every call builds a new config.
     */
    fun asSchedulingConfig(): SchedulingConfig {
        return SchedulingLegacyConverter.createConfig(
                startDate,
                expireDate,
                startReccurenceTime,
                expireReccurenceTime,
                selectedReccurenceDays)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LegacySchedule) return false

        if (expireDate != other.expireDate) return false
        if (startDate != other.startDate) return false
        if (startReccurenceTime != other.startReccurenceTime) return false
        if (expireReccurenceTime != other.expireReccurenceTime) return false
        if (selectedReccurenceDays != other.selectedReccurenceDays) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier hash in which a null field adds 0, kept consistent with equals over
        // the same five fields.
        var result = expireDate?.hashCode() ?: 0
        result = 31 * result + (startDate?.hashCode() ?: 0)
        result = 31 * result + (startReccurenceTime?.hashCode() ?: 0)
        result = 31 * result + (expireReccurenceTime?.hashCode() ?: 0)
        result = 31 * result + (selectedReccurenceDays?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LegacySchedule(expireDate=$expireDate, startDate=$startDate, startReccurenceTime=$startReccurenceTime, expireReccurenceTime=$expireReccurenceTime, selectedReccurenceDays=$selectedReccurenceDays)"
    }
}
