/*
 * Pins the clock that the schedule code reads through LocalTimeProvider to a Wednesday at 10:00,
 * by loading a Koin module before each test. It then asks PlayScheduleValidator whether schedule
 * configs allow play at that moment, and checks PlayScheduleDaysConverter's start/stop windows.
 * The validator and converter are fetched only after the module is loaded, and stopKoin after each
 * test clears the context so every test loads its own clock. The tests cover date ranges, day-time
 * ranges, weekday masks, configs built by SchedulingLegacyConverter from legacy fields, and the
 * conversion of masks to intervals.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.item.schedule.models.DateRange
import com.evbetia.player.model.item.schedule.models.DaytimeRange
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.model.item.schedule.models.SchedulingConfig
import com.evbetia.player.model.item.schedule.models.SchedulingLegacyConverter
import com.evbetia.player.util.time.LocalTimeProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

/** Schedules judged at Wednesday 2026-12-16 10:00:00 local time. */
@RunWith(RobolectricTestRunner::class)
class PlayScheduleTest {

    /**
     * The moment every test judges against. SimpleDateFormat parses it in the default time zone,
     * so it agrees with the 36000 seconds of day returned below.
     */
    private val now: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 10:00:00")!!
    private lateinit var validator: PlayScheduleValidator

    @Before
    fun fixTheClock() {
        loadKoinModules(module {
            single<LocalTimeProvider> {
                object : LocalTimeProvider {
                    /**
                     * Seconds since midnight: 10 * 3600 = 36000, which is 10:00, the same time of
                     * day as now.
                     */
                    override fun getCurrentDayTimeInSeconds() = 10 * 3600L
                    override fun getCurrentDate() = now
                }
            }
        })
        // Resolved only after the module is loaded, so any dependency it takes from Koin at
        // creation is the fixed clock.
        validator = KoinJavaComponent.get(PlayScheduleValidator::class.java)
    }

    @After
    fun stop() {
        // Tears down the Koin context, so no single instance or module carries over into the next
        // test.
        stopKoin()
    }

    /**
     * Wraps one Schedule, configured by block, in a SchedulingConfig and returns the validator's
     * verdict on it.
     */
    private fun allowed(block: Schedule.() -> Unit) =
        validator.isAllowedToPlay(SchedulingConfig(listOf(Schedule().apply(block))))

    @Test
    fun datesDayTimesAndWeekdaysDecideWhetherAnItemPlays() {
        // No config at all means no restriction.
        assertTrue(validator.isAllowedToPlay(null))
        assertTrue(allowed { dates = listOf(DateRange("2026-12-01 00:00:00", "2026-12-31 00:00:00")) })
        // A range whose end is midnight of the current day already excludes 10:00 of that day.
        assertFalse(allowed { dates = listOf(DateRange("2026-11-01 00:00:00", "2026-12-16 00:00:00")) })
        // For the same range long past, the third argument alone decides the outcome: true lets
        // the item play and false does not.
        assertTrue(allowed { dates = listOf(DateRange("2019-12-10 00:00:00", "2019-12-20 00:00:00", true)) })
        assertFalse(allowed { dates = listOf(DateRange("2019-12-10 00:00:00", "2019-12-20 00:00:00", false)) })
        // The range 9 * 3600 to 11 * 3600 is 32400 to 39600 seconds, which holds 36000.
        assertTrue(allowed { hoursOfDay = listOf(DaytimeRange(9 * 3600, 11 * 3600)) })
        assertFalse(allowed { hoursOfDay = listOf(DaytimeRange(11 * 3600, 12 * 3600)) })
        // bit 6 - day: Wednesday (3) is bit 3, Saturday (6) bit 0
        assertTrue(allowed { daysOfWeek = 0b0001000 })
        // 0b0000001 sets only bit 0, Saturday, so a Wednesday is refused.
        assertFalse(allowed { daysOfWeek = 0b0000001 })
        // one allowing schedule is enough
        assertTrue(validator.isAllowedToPlay(SchedulingConfig(listOf(
            Schedule().apply { daysOfWeek = 1 }, Schedule().apply { daysOfWeek = 8 }))))
    }

    @Test
    fun legacyItemFieldsAreJudgedThroughTheConverter() {
        // Legacy fields covering every date, the whole day from 0 to 86400 seconds and mask 255
        // collapse to EMPTY_CONFIG.
        val unrestricted = SchedulingLegacyConverter.createConfig("0000-00-00 00:00:00", "9999-12-30 00:00:00", 0, 86400, 255)
        assertEquals(SchedulingConfig.EMPTY_CONFIG, unrestricted)
        // Null dates with mask 127 give the same empty config.
        assertEquals(SchedulingConfig.EMPTY_CONFIG, SchedulingLegacyConverter.createConfig(null, null, 0, 86400, 127))
        // Only an 11:00 to 12:00 day-time window is set, and 10:00 falls outside it.
        assertFalse(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig(null, null, 11 * 3600, 12 * 3600, null)))
        // A start date alone, plus the Wednesday bit, allows play.
        assertTrue(validator.isAllowedToPlay(SchedulingLegacyConverter.createConfig("2026-12-16 00:00:00", null, null, null, 0b0001000)))
    }

    @Test
    fun weekdayMasksBecomeTimerWindowsFromNow() {
        // Resolved from the Koin context that the @Before step set up with the fixed clock.
        val converter = KoinJavaComponent.get<PlayScheduleDaysConverter>(PlayScheduleDaysConverter::class.java)
        // Thursday (bit 2) and Friday (bit 1), seen from Wednesday 10:00: from tomorrow 00:00 to Saturday 00:00
        val windows = converter.convertToStartStopIntervals(3, 0b0000110)
        // Adjacent days come back merged into a single window.
        assertEquals(1, windows.size)
        // Offsets are milliseconds from now. The next midnight is 86400 - 36000 = 50400 s ahead,
        // which is 50 400 000 ms.
        assertEquals((86400L - 36000) * 1000, windows[0].left)
        // The end is 3 * 86400 - 36000 = 223200 s ahead, the start of Saturday.
        assertEquals((3 * 86400L - 36000) * 1000, windows[0].right)
        // a window that includes today starts at once
        assertEquals(0L, converter.convertToStartStopIntervals(3, 0b0001000)[0].left)
    }
}
