/*
 * Turns the flat legacy scheduling values into a SchedulingConfig holding at most one Schedule.
 * createSchedule decides separately whether dates, days and hours impose a restriction and fills
 * only those parts. It returns null when none of them do, and createConfig then hands back the
 * shared EMPTY_CONFIG.
 */
package com.evbetia.player.model.item.schedule.models

class SchedulingLegacyConverter {

    companion object {
        @JvmStatic
        fun createConfig(
                startDate: String?,
                expireDate: String?,
                startReccurenceTime: Int?,
                expireReccurenceTime: Int?,
                selectedReccurenceDays: Int?
        ): SchedulingConfig {
            val schedule = createSchedule(startDate, expireDate, startReccurenceTime, expireReccurenceTime, selectedReccurenceDays)
            return if (schedule != null) {
                SchedulingConfig(listOf(schedule))
            } else {
                SchedulingConfig.EMPTY_CONFIG
            }
        }

        private fun createSchedule(
                startDate: String?,
                expireDate: String?,
                startReccurenceTime: Int?,
                expireReccurenceTime: Int?,
                selectedReccurenceDays: Int?
        ): Schedule? {
            // Placeholder dates, all days (127 or 255) and a full day (0..86400) mean "no restriction"
            val hasDates = !("0000-00-00 00:00:00" == startDate || startDate.isNullOrBlank())
                    || !("9999-12-30 00:00:00" == expireDate || expireDate.isNullOrBlank())
            // A mask with bits 0-6 all set means every day. A mask of 0 still counts as a
            // restriction, and null means no restriction.
            val hasDays = selectedReccurenceDays != null && (selectedReccurenceDays and 0b1111111) != 0b1111111
            // One bound away from its full-day value is enough: start 3600 with expire null gives
            // hours, while start 0 with expire 86400, or both null, gives none.
            val hasHours = (startReccurenceTime != null && startReccurenceTime != 0)
                    || (expireReccurenceTime != null && expireReccurenceTime != 86400)

            if (!hasDates && !hasDays && !hasHours) {
                return null
            }

            val schedule = Schedule()
            if (hasDates) {
                // The range keeps both raw strings, so a real start paired with a null or
                // placeholder expire still stores that expire unchanged; the yearly flag is left
                // null.
                schedule.dates = listOf(DateRange(startDate, expireDate))
            }
            if (hasHours) {
                schedule.hoursOfDay = listOf(DaytimeRange(startReccurenceTime, expireReccurenceTime))
            }
            if (hasDays) {
                schedule.daysOfWeek = selectedReccurenceDays
            }

            return schedule
        }
    }
}
