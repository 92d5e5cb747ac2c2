/*
 * Turns IAppContext's runOnUIThread callback into suspending calls: runOnUiDelayed suspends until
 * body has run through runOnUIThread and returns its value. delayOnUi and waitOnUiUntil build on
 * it.
 */
package com.evbetia.player.app.conf

import com.evbetia.player.platform.Platform
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <T> IAppContext.runOnUiDelayed(millis: Int, body: () -> T): T {
    return suspendCoroutine {
        runOnUIThread(millis = millis, action = {
            it.resume(body())
        })
    }
}

suspend fun <T> IAppContext.runOnUiDelayed(body: () -> T, millis: Int): T = runOnUiDelayed(millis, body)

suspend fun IAppContext.delayOnUi(millis: Int) {
    runOnUiDelayed(millis) {}
}

/**
 * Checks readiness before any wait, so it returns at once if already ready. It then polls every 10
 * ms and returns the last result, which is false if timeoutMillis passed first.
 */
suspend fun IAppContext.waitOnUiUntil(readiness: () -> Boolean, timeoutMillis: Int): Boolean {
    val start = Platform.elapsedRealtime()
    var ready = readiness()
    while (!ready && (Platform.elapsedRealtime() - start) < timeoutMillis) {
        delayOnUi(10)
        ready = readiness()
    }
    return ready
}
