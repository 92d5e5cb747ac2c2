/*
 * Exercises two report queues. AggregateReportQueue folds equal media plays together by adding up
 * their durations and counts, and PlainReportQueue, driven by an IntervalReportSplitter, groups
 * entries into time windows and gives each window a prefix. Each test adds entries, takes them out
 * with popEntries, and checks the rows or prefixes. It then hands entries back with addBack and
 * shows where they land. Koin is stopped after every test so the next one starts without a running
 * container.
 */
package com.evbetia.player.app.report.queue

import com.evbetia.collector.data.IAggregatableReportEntry
import com.evbetia.collector.data.impl.EventReportEntry
import com.evbetia.collector.data.impl.MediaReportEntry
import com.evbetia.player.util.time.TimeProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.PrintWriter
import java.io.StringWriter

@RunWith(RobolectricTestRunner::class)
class ReportQueuesTest {

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * Writes every entry of the partition through its own writeReportEntry into one buffer, then
     * splits it on line breaks and drops blank lines, so the trailing newline leaves no empty row.
     */
    private fun rows(partition: ReportPartition<IAggregatableReportEntry<*>>) =
        StringWriter().also { out -> PrintWriter(out).use { w -> partition.entries.forEach { it.writeReportEntry(w) } } }
            .toString().lines().filter { it.isNotEmpty() }

    /**
     * Only time, creative, duration and count vary here, so two plays of one creative differ only
     * in those four values.
     */
    private fun play(time: Long, creative: String, duration: Long, count: Int) =
        MediaReportEntry(time, "s", "main", "main", creative, null, duration, count)

    @Test
    fun equalEntriesAreMergedAndEntriesPutBackJoinTheNewerOnes() {
        val queue = AggregateReportQueue()
        queue.addEntry(play(2000, "red", 5000, 1))
        queue.addEntry(play(1000, "blue", 5000, 1))
        queue.addEntry(EventReportEntry(3000, "touch", "tap", 2))
        // Worked example: the two red plays fold into one row. Their durations add to 5000 + 4000
        // = 9000 and their counts to 1 + 2 = 3, and the row keeps the smaller time, 1500 rather
        // than 2000. addEntry answers 3 because three distinct rows remain: red, blue and the
        // touch event.
        assertEquals(3, queue.addEntry(play(1500, "red", 4000, 2)))

        // single() fails unless exactly one partition comes out, and this queue gives it an empty
        // prefix.
        val saved = queue.popEntries(false).single()
        assertEquals("", saved.prefix)
        assertEquals(listOf("m;1;1500;s;main;main;red;;;0;0;;9000;3;0;", "m;1;1000;s;main;main;blue;;;0;0;;5000;1;0;", "e;1;3000;touch;tap;2;1;"), rows(saved))
        // A pop takes everything, so a second pop right after finds nothing.
        assertEquals(0, queue.popEntries(false).size)

        // entries whose file could not be written come back
        queue.addEntry(play(5000, "red", 1000, 1))
        // The entries handed back merge with the newer red play. The red row becomes 9000 + 1000 =
        // 10000 and 3 + 1 = 4, keeping time 1500, while blue and the event stay as they were.
        queue.addBack(saved.entries)
        assertEquals(listOf("m;1;1500;s;main;main;red;;;0;0;;10000;4;0;", "m;1;1000;s;main;main;blue;;;0;0;;5000;1;0;", "e;1;3000;touch;tap;2;1;"),
            rows(queue.popEntries(false).single()))
    }

    @Test
    fun endedWindowsAreTakenOutOnePartitionPerPrefix() {
        // Worked example of the splitting. The window is 900000 ms and the clock stands at 10 *
        // 900000 + 60000 = 9060000, so the current window starts at 9000000. Entries at 7200005
        // and 8099999 fall in window 7200000 ("7200~a~"). 8100000 falls in "8100~a~", 7200007 with
        // key b in "7200~b~", and 9000000 in the still open current window.
        val window = 900_000L
        val time = TimeProvider().apply { setServerTime(10 * window + 60_000) }
        // The prefix is the window start in seconds plus the entry's text key, so equal windows
        // with different keys become separate partitions.
        val queue = PlainReportQueue(IntervalReportSplitter<Pair<Long, String>>({ it.first }, time, window,
            { start, entry -> "${start / 1000}~${entry.second}~" }))
        val entries = listOf(8 * window + 5 to "a", 9 * window to "a", 8 * window + 7 to "b", 10 * window to "a", 9 * window - 1 to "a")
        entries.forEach { queue.addEntry(it) }

        val ended = queue.popEntries(false)
        // Partitions come out in the order their window and key were first seen.
        assertEquals(listOf("7200~a~", "8100~a~", "7200~b~"), ended.map { it.prefix })
        assertEquals(listOf(listOf(entries[0], entries[4]), listOf(entries[1]), listOf(entries[2])), ended.map { it.entries })
        // the current window stays until it ends, or the app terminates
        assertEquals(0, queue.popEntries(false).size)
        queue.addBack(listOf(entries[1]))
        // Passing true also takes out the current window: the entry handed back reappears under
        // 8100, and 9000000 comes out under 9000.
        assertEquals(listOf("8100~a~", "9000~a~"), queue.popEntries(true).map { it.prefix })
    }
}
