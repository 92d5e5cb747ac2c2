/*
 * Turns a seven-bit days-of-week mask into millisecond start and stop delays, one pair for each
 * run of consecutive selected days. The mask is expanded into a 0/1 list, rotated so the given day
 * comes first and grouped into index ranges. Each range is then offset against the current time of
 * day read from the injected LocalTimeProvider.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.util.time.LocalTimeProvider

import org.apache.commons.lang3.tuple.MutablePair
import org.koin.java.KoinJavaComponent.inject

class PlayScheduleDaysConverter(){
    private val localTimeProvider by inject<LocalTimeProvider>(LocalTimeProvider::class.java)

    fun daysOfWeekMaskToArray(daysOfWeek: Int) : List<Int> {
        val daysInWeek = 7
        val days = IntArray(daysInWeek)
        for (day in 0..<daysInWeek) {

            // Bit 0 lands at index 6 and bit 6 at index 0, so mask 65 gives [1,0,0,0,0,0,1].
            // Higher bits are ignored.
            days[daysInWeek-day-1] = (daysOfWeek.shr(day)).and(1)
        }

        return days.toList()
    }

    /**
     * Rotates left so firstDayIndex becomes index 0: index 2 on [a,b,c,d,e,f,g] gives
     * [c,d,e,f,g,a,b]. firstDayIndex is expected to lie within 0..size.
     */
    fun shiftArrayToDay(firstDayIndex: Int, array: List<Int>): List<Int> {
        val shiftedArray = mutableListOf<Int>()
        for (day in firstDayIndex..<array.size) {
            shiftedArray.add(array[day])
        }

        for (day in 0..<firstDayIndex) {
            shiftedArray.add(array[day])
        }

        return shiftedArray
    }

    /**
     * Each maximal run of 1s becomes an inclusive pair of first and last index: [1,1,0,1] gives
     * (0,1) and (3,3). Runs touching both ends of the list are not merged.
     */
    fun convertToRanges(array: List<Int>): MutableList<MutablePair<Int?, Int?>> {
        val ranges = mutableListOf<MutablePair<Int?, Int?>>()
        var range =  MutablePair<Int?, Int?>(-1, -1)

        array.forEachIndexed { index, element ->
            //start and end of range
            if (element == 1) {
                if (range.left == -1) {
                    range.left = index
                }
                range.right = index
            }//close range
            else if (range.left != -1) {
                ranges.add(range)
                range = MutablePair<Int?, Int?>(-1, -1)
            }
        }

        // Closes a run that reaches the last element.
        if (range.left != -1) {
            ranges.add(range)
        }
        return ranges
    }

    /**
     * Each range becomes the delays from now to the start of day left and to the end of day right,
     * in millis; a start already passed gives 0. For example, at 10:00 range (1,2) gives 14 h and
     * 62 h.
     */
    fun convertToStartStopIntervals(day: Int, daysOfWeek: Int): List<MutablePair<Long, Long>> {
        val daysAsArray = daysOfWeekMaskToArray(daysOfWeek)
        val daysShiftedToDay = shiftArrayToDay(day, daysAsArray)
        val daysRanges = convertToRanges(daysShiftedToDay)
        return daysRanges.map { interval ->
            MutablePair(
                secToMillis(maxOf(0L, interval.left!! * 86400L - localTimeProvider.getCurrentDayTimeInSeconds())),
                secToMillis((interval.right!! + 1) * 86400L - localTimeProvider.getCurrentDayTimeInSeconds())
            )
        }
    }
}
