/*
 * Decides whether the app may launch itself from the background and, if not, asks the user to
 * grant that through a settings screen. The public request method calls the callback at once when
 * the check already passes. Otherwise it starts a main-thread coroutine that opens settings
 * through an overlay permission request, waits for the grant, warns if it never comes, and then
 * calls the callback. The companion exposes the same check statically, plus a verifier built on
 * it.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context

import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoStartPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker
) {
    private val settingsHelper = PermissionSettingsHelper("Auto start", context, activityInvoker)

    fun canAutoStart() = Companion.canAutoStart(context)

    fun requestAutoStartPermission(callback: () -> Void?) {
        if (canAutoStart()) {
            callback.invoke()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // Waiting happens only when the request returns true; every failure path has already
            // shown its own warning.
            if (requestAutoStartPermission()) {
                // Waits on the UI, bounded by verifyMaxDelayMs, for canAutoStart to become true.
                val isGranted = appContext.waitOnUiUntil({ canAutoStart() }, AppPermissionVerifiers.verifyMaxDelayMs)
                if (!isGranted) {
                    settingsHelper.showNoGrantWarning()
                }
            }
            callback.invoke()
        }
    }

    /**
     * Returns the request's result; each caught error is shown as a warning and ends in false.
     */
    private suspend fun requestAutoStartPermission(): Boolean {
        val request = OverlayPermissionRequest(settingsHelper)
        try {
            return request.requestOverlayPermission()
        } catch (ex: ActivityNotFoundException) {
            // the default settings screen is missing, retry with the optional one
            try {
                when {
                    AndroidUtil.isOverlaySupported(context) -> {
                        // The fallback passes true, and is tried only when the device supports
                        // overlays.
                        return request.requestOverlayPermission(true)
                    }
                    else -> settingsHelper.showWarning("feature is not supported on this device")
                }
            } catch (t: Throwable) {
                settingsHelper.showWarning("unexpected settings error $t", t)
            }
        } catch (t: Throwable) {
            // Catches failures of the first attempt other than a missing settings screen.
            settingsHelper.showWarning("unexpected settings error $t", t)
        }
        return false
    }

    companion object {
        @JvmStatic
        val verifier = PermissionVerifier("Auto start", { it.sharedStore.isAutoStart }, { canAutoStart(it) })

        fun canAutoStart(context: Context): Boolean {
            // Auto start is judged solely by background launch ability.
            return AndroidUtil.canBackgroundLaunch(context)
        }
    }
}
