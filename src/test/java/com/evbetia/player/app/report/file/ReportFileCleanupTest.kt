/*
 * Builds a ReportFileCleanup over a temporary play folder with a limit of 6 files and a maximum
 * age of one hour. It runs clean on its own thread while the main looper's clock advances, then
 * checks which .mpr files remain.
 */
package com.evbetia.player.app.report.file

import android.os.Looper
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.util.FileUtil
import com.evbetia.player.util.time.TimeProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.FutureTask

/** Report files are kept at most an hour and at most 6 here (the app: 30 days and 10000 plays). */
@RunWith(RobolectricTestRunner::class)
class ReportFileCleanupTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * One real timestamp shared by the file ages and the server time.
     */
    private val now = System.currentTimeMillis()
    private val files by lazy { folder.newFolder("play") }
    private val tmp by lazy { folder.newFolder("tmp") }

    /** Report files written minutesAgo each, named prefix0.mpr, prefix1.mpr, ... */
    private fun reportFiles(prefix: String, vararg minutesAgo: Int) = minutesAgo.forEachIndexed { i, minutes ->
        File(files, "$prefix$i.mpr").apply { writeText("m;1;\n") }.setLastModified(now - minutes * 60_000L)
    }

    /**
     * Only .mpr names, sorted, so leftover files are compared in a stable order.
     */
    private fun left() = files.list { _, name -> name.endsWith(".mpr") }!!.sorted()

    /** Cleans, while Robolectric's clock runs on (the cleanup waits up to 20 s for the server time). */
    private fun clean(time: TimeProvider): Boolean {
        // Arguments: the app, the time source, the tmp and report folders, the lister of .mpr
        // files, a predicate returning true, the file limit 6, the age 3,600,000 ms (one hour) and
        // a label.
        val cleanup = ReportFileCleanup(AndroidAppContext.instance, time, tmp, files,
            { FileUtil.iterateFiles(files, arrayOf("mpr")) }, { true }, 6, 3_600_000L, "test")
        // clean runs off the main thread so this loop can keep idling the looper until it
        // finishes; get returns its result or rethrows its failure.
        val run = FutureTask { cleanup.clean() }
        Thread(run).start()
        while (!run.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
        return run.get()
    }

    @Test
    fun agedFilesGoThenTheOldestAreTrimmedToTwoThirdsOfTheLimit() {
        // Nine files: r0 at 120 minutes and r1 at 61 are past the hour and go, leaving seven. That
        // is over 6, so the oldest go until 4 remain, two thirds of 6.
        reportFiles("r", 120, 61, 7, 6, 5, 4, 3, 2, 1)
        // Unfinished .tmp files in both folders are removed as well.
        val unfinished = listOf(File(files, "r9.tmp"), File(tmp, "r9.tmp")).onEach { it.writeText("m;1;") }

        assertTrue(clean(TimeProvider().apply { setServerTime(now) }))
        assertEquals(listOf("r5.mpr", "r6.mpr", "r7.mpr", "r8.mpr"), left())
        assertTrue(unfinished.none { it.exists() })
    }

    @Test
    fun withoutServerTimeNoFileIsTooOldButFarOverTheLimitAllAreWiped() {
        reportFiles("r", 120, 61, 1)
        assertTrue(clean(TimeProvider()))
        // Without server time nothing is aged out, and 3 files are under the limit.
        assertEquals(listOf("r0.mpr", "r1.mpr", "r2.mpr"), left())

        // Ten more files make 13, over twice the limit of 6, and every file is expected to be
        // removed.
        reportFiles("s", 9, 8, 7, 6, 5, 4, 3, 2, 1, 0)
        assertTrue(clean(TimeProvider()))
        assertEquals(emptyList<String>(), left())
    }
}
