// Stand-in for the ktsh library (no registry serves it), written from this app's calls, not from
// the library's source.
package com.jaredrummler.ktsh

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs commands in a local `sh` (root cannot be had here, so [SU] runs unprivileged). Each command
 * gets its own process; standard error is merged into the output lines.
 */
class Shell private constructor() {

    @Volatile
    private var process: Process? = null

    fun run(command: String, config: Command.Config): Command.Result {
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        this.process = process
        val output = mutableListOf<String>()
        val reader = thread { runCatching { process.inputStream.bufferedReader().forEachLine { output.add(it) } } }
        val timeout = config.timeout
        val finished = if (timeout == null) {
            process.waitFor()
            true
        } else {
            process.waitFor(timeout.value, timeout.unit)
        }
        if (!finished) process.destroyForcibly()
        reader.join()
        // A command stopped at its timeout reports exit code -1.
        return Command.Result(output, if (finished) process.exitValue() else -1)
    }

    /**
     * Ends a command still running in this shell.
     */
    fun shutdown() {
        process?.destroyForcibly()
        process = null
    }

    data class Timeout(val value: Long, val unit: TimeUnit)

    object Command {
        class Config(val timeout: Timeout?) {
            class Builder {
                var timeout: Timeout? = null

                fun create() = Config(timeout)
            }
        }

        class Result(val output: List<String>, val exitCode: Int)
    }

    companion object {
        /** A new shell on every access. */
        val SU: Shell
            get() = Shell()
    }
}
