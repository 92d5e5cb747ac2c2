/*
 * Checks and requests the permission the app needs to restart itself after inactivity, through the
 * system settings screens. The public request returns at once if the permission is already held.
 * Otherwise it launches on the main dispatcher and tries a chain of settings requests: overlay
 * first, then overlay in its alternative mode or accessibility. It then waits up to the verifier
 * delay for the grant, warns if the grant is still missing, and invokes the callback. The
 * companion's verifier pairs the shared-store start-on-inactivity flag with the same capability
 * check.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.AccessibilityPermissionRequest
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RestartOnInactivityPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker
) {

    private val settingsHelper = PermissionSettingsHelper("Restart on Inactivity", context, activityInvoker)

    fun canRestartOnInactivity() = Companion.canRestartOnInactivity(context)

    fun requestRestartOnInactivityPermission(callback: () -> Unit) {
        // When already granted, the callback runs synchronously and no coroutine is launched.
        if (canRestartOnInactivity()) return callback()

        CoroutineScope(Dispatchers.Main).launch {
            // try granting permission
            if (!requestRestartOnInactivityPermission()) return@launch callback()

            // wait for verification
            val verified = appContext.waitOnUiUntil(::canRestartOnInactivity, AppPermissionVerifiers.verifyMaxDelayMs)

            // warn user if permission was not granted
            if (!verified) settingsHelper.showNoGrantWarning()

            // return control to caller
            callback()
        }
    }

    /**
     * Tries the request strategies in order and returns the chosen request's result. Any failure
     * other than a missing settings activity shows a warning and yields false.
     */
    private suspend fun requestRestartOnInactivityPermission(): Boolean {
        val overlayPermissionRequest = OverlayPermissionRequest(settingsHelper)

        try {
            // let overlay handle permission request
            return overlayPermissionRequest.requestOverlayPermission()
        } catch (t: ActivityNotFoundException) {
            // fall through to the next attempt
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error $t", t)
            return false
        }

        try {
            // If overlay is supported, the alternative overlay mode is preferred over
            // accessibility.
            if (AndroidUtil.isOverlaySupported(context)) {
                // overlay is supported, so retry the overlay permission request in its alternative mode
                return overlayPermissionRequest.requestOverlayPermission(true)
            }

            // Without overlay support, the fallback applies only on old Android TV that permits
            // background launch. Every other device gets a warning and false.
            if (isAccessibilityAsFallback) {
                // let accessibility handle permission request
                return if (AccessibilityPermissionRequest.isSupported(context)) {
                    val accessibilityPermissionRequest = AccessibilityPermissionRequest(settingsHelper)
                    accessibilityPermissionRequest.requestAccessibilityPermission()
                } else {
                    // When accessibility is unsupported, the overlay request is retried with both
                    // flags set.
                    overlayPermissionRequest.requestOverlayPermission(true, true)
                }
            } else {
                settingsHelper.display.warn.show("feature is not supported on this device")
            }

            return false
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error $t", t)
            return false
        }
    }

    private val isAccessibilityAsFallback: Boolean get() {
        // use accessibility as fallback on old Android TV that allows background launch
        return AndroidUtil.canBackgroundLaunch(context) && AndroidUtil.isOldAndroidTv(context)
    }

    companion object {

        /**
         * The verifier's first lambda reads the stored flag, and the second reuses the capability
         * check.
         */
        @JvmStatic
        val verifier = PermissionVerifier("Restart on Inactivity", { it.sharedStore.isStartOnInactivity }, Companion::canRestartOnInactivity)

        private fun canRestartOnInactivity(context: Context) = AndroidUtil.canRestartOnInactivity(context)

    }

}
