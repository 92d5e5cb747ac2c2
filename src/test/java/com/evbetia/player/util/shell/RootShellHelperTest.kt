/*
 * Runs RootShellHelper's commands through a real shell under Robolectric. The first test checks
 * that invokeCommand returns the exit code together with the lines the script wrote to both stdout
 * and stderr. The second runs chmod on a file whose name holds a quote, spaces and a dollar sign,
 * which would break an unquoted shell command line. It then runs chmod on a missing file and
 * checks that the failure reports exit code 1 and names the file.
 */
package com.evbetia.player.util.shell

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.log.ObjectLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RootShellHelperTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so AndroidAppContext.instance is read only when a test first calls a command, after
     * Robolectric has set up the application.
     */
    private val logger by lazy { ObjectLogger(AndroidAppContext.instance.logger, this) }

    @After
    fun stop() {
        // Koin refuses a second start while a context is running, so the context started during
        // this test is stopped before the next one.
        stopKoin()
    }

    @Test
    fun invokeCommandReturnsTheExitCodeAndTheOutputLines() {
        val result = RootShellHelper.invokeCommand(logger, "echo one; echo two >&2; exit 3")!!
        assertEquals(3, result.first)
        // The stderr line comes after the stdout line, joined with ", ", so both streams end up in
        // one result in the order they were written.
        assertEquals("one, two", result.second)
    }

    @Test
    fun chmodSetsTheModeOfAnyFileNameAndFailsWithTheShellOutput() {
        val file = File(folder.root, "it's a \$file").apply { writeText("x") }
        RootShellHelper.chmod(logger, file, "744")
        assertTrue(file.canExecute())

        val error = assertThrows(IOException::class.java) { RootShellHelper.chmod(logger, File(folder.root, "missing"), "744") }
        assertTrue(error.message, error.message!!.startsWith("Can not update file permissions: code 1, ") && "missing" in error.message!!)
    }
}
