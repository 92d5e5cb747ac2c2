/*
 * Runs shell commands through a root shell and uses it to change file modes and to grant
 * permissions to the app's own package. invokeCommand is the single path to the shell: it blocks
 * the caller until the command ends, logs each output line and returns the exit code with the
 * joined output. chmod and setInitialRootPermissions build their commands on top of it.
 * initRootPermissions checks an in-memory flag and a stored boolean property, then hands the grant
 * work to a background thread.
 */
package com.evbetia.player.util.shell

import android.Manifest
import com.jaredrummler.ktsh.Shell
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.Pair
import com.stericson.RootTools.RootTools
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils

/**
 * Shell command helper with root access. Grants missing application permissions and
 * sets file permissions.
 */
object RootShellHelper {

    @Volatile
    private var isPermissionInitialized = false

    /**
     * Kept in the runtime store under app.shell.permissionsInit; once it holds true,
     * initRootPermissions skips the grant for as long as the store keeps that value.
     */
    private val PREF_PERMISSIONS_INIT: AppPropertyStoreHelper.AppBoolProperty = AppPropertyStoreHelper.AppBoolProperty(
        IAndroidAppContext.Companion::getRuntimeStore,
        "app.shell.permissionsInit", RootShellHelper::class.java.simpleName + ".PREF_PERMISSIONS_INIT"
    )

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun invokeCommand(logger: ObjectLogger, command: String): Pair<Int, String>? {
        logger.debug("shell $command")
        var pair: Pair<Int, String>? = null
        // runBlocking holds the calling thread until the launched job completes, so pair is
        // assigned before the return reads it; an exception from the run propagates out of
        // coroutineScope and runBlocking to the caller.
        runBlocking {
            coroutineScope {
                launch {
                    val shell = Shell.SU
                    val result = try {
                        withContext(Dispatchers.IO) {
                            shell.run(
                                command, Shell.Command.Config.Builder()
                                    .apply { timeout = Shell.Timeout(10, TimeUnit.MINUTES) }
                                    .create()
                            )
                        }
                    } finally {
                        // Each call opens and shuts down its own root shell, even when the run fails.
                        shell.shutdown()
                    }
                    result.output.forEach { line ->
                        logger.debug("shell output: $line")
                    }
                    // Output lines are joined with the default ", " separator, so exit 0 with
                    // lines [a, b] gives Pair(0, "a, b").
                    pair = Pair(result.exitCode, result.output.joinToString())
                }
            }
        }

        return pair
    }

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun chmod(logger: ObjectLogger, file: File, permissions: String) {
        // quote the path so that spaces and shell characters stay part of the file name
        val quotedPath = "'" + file.absolutePath.replace("'", "'\\''") + "'"
        // An embedded single quote becomes '\'' so that /sdcard/it's.txt is passed as
        // '/sdcard/it'\''s.txt'; permissions is inserted unquoted, so it has to be a plain mode
        // such as 755.
        val result = invokeCommand(logger, "chmod $permissions $quotedPath")!!
        // Any nonzero exit code is turned into an IOException carrying the code and the joined
        // output.
        if (result.first == null || result.first != 0) {
            throw IOException(
                String.format(
                    "Can not update file permissions: code %d, %s",
                    result.first, result.second
                )
            )
        }
    }

    @JvmStatic
    fun initRootPermissions(appContext: IAndroidAppContext) {
        // The stored flag is set before the thread starts, so a denied or failed grant is not
        // retried on later calls.
        if (!isPermissionInitialized && !PREF_PERMISSIONS_INIT.get(appContext)) {
            PREF_PERMISSIONS_INIT.set(appContext, true)
            // A separate thread is used because each invokeCommand call blocks for up to ten
            // minutes.
            Thread({ setInitialRootPermissions(appContext) }, "PermissionInit").start()
        }
    }

    fun setInitialRootPermissions(appContext: IAndroidAppContext) {
        // Without root access nothing is attempted and nothing is logged.
        if (RootTools.isAccessGiven()) {
            val permissions: ArrayList<String> = arrayListOf(
                Manifest.permission.SYSTEM_ALERT_WINDOW
                // add permission constant to this list
            )

            val logger = ObjectLogger(appContext.logger, RootShellHelper::class.java)
            val packageName: String = appContext.getContext().packageName

            for (i in 0 until permissions.size) {

                val permName: String = permissions[i]

                try {
                    val command = String.format("pm grant %s %s", packageName, permName)

                    val resultPermission = invokeCommand(logger, command)

                    // A grant counts as successful only when it exits with 0 and prints nothing;
                    // exit 0 with non-blank output is still logged as unexpected.
                    if (resultPermission!!.first == null ||
                        resultPermission.first != 0 ||
                        !StringUtils.isBlank(resultPermission.second)
                    ) {
                        logger.warn(
                            String.format(
                                "unexpected result from grant permissions %s %s",
                                "" + resultPermission.first,
                                resultPermission.second
                            )
                        )
                    } else {
                        logger.debug("invoked grant for $permName")
                    }
                } catch (e: Exception) {
                    logger.warn("granting $permName has failed ${e.message}")
                }
            }
        }
    }
}
