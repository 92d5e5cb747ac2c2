/*
 * Asks the user to grant the overlay permission: it builds the settings intent, shows an HTML
 * confirmation whose path text depends on the Android version, and only then opens the screen
 * through PermissionSettingsHelper. Declining returns false; below API 23 it logs a warning and
 * returns true without prompting.
 */
package com.evbetia.player.util.permissions.request

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.text.HtmlCompat
import com.evbetia.player.app.conf.AppContext
import com.powerportalz.android.player.R

class OverlayPermissionRequest(private val settings: PermissionSettingsHelper) {

    suspend fun requestOverlayPermission(top: Boolean = false, warnUnsupported: Boolean = false): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppContext.logger().warn(this, "unexpected requestOverlayPermission in API<23")
            return true
        }
        val intent = createOverlayIntent(top)
        if (!promptOverlayConfirmation(warnUnsupported)) {
            return false
        }
        settings.openSetting(intent)
        return true
    }

    private fun createOverlayIntent(top: Boolean): Intent =
        if (top) settings.createTopSettingsIntent()
        else settings.createSettingsIntent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    private suspend fun promptOverlayConfirmation(warnUnsupported: Boolean): Boolean {
        val path = when {
            // Example: API 26 through 30 gets the Android 8 path string, and API 31 and up gets
            // the Android 12 one.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> R.string.enable_overlay_permission_path_android_6
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> R.string.enable_overlay_permission_path_android_8
            else -> R.string.enable_overlay_permission_path_android_12
        }

        val message = settings.context.getString(
            R.string.enable_overlay_permission_message,
            settings.featureName, settings.context.getString(path), settings.appName
        )
        // The warning goes after two HTML line breaks, and the combined text is parsed in legacy
        // mode so markup in the string resources renders.
        val html = if (warnUnsupported) {
            "$message<br><br>${settings.context.getString(R.string.enable_overlay_permission_warn_unsupported)}"
        } else {
            message
        }
        return settings.showSettingsConfirmation(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
    }
}
