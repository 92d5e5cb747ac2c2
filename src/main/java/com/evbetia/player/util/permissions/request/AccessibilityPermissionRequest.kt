/*
 * Walks the user through enabling an accessibility service: a consent dialog, then a confirmation
 * naming the feature and service, then the system accessibility settings screen. Each step is a
 * suspend call through the shared PermissionSettingsHelper, and a declined dialog ends the chain
 * with false.
 */
package com.evbetia.player.util.permissions.request

import android.content.ActivityNotFoundException
import android.content.Context
import android.provider.Settings
import com.evbetia.player.app.services.restore.UserInteractionListenerService
import com.evbetia.player.util.AndroidUtil
import com.powerportalz.android.player.R

class AccessibilityPermissionRequest(private val settings: PermissionSettingsHelper) {

    private val context = settings.context

    suspend fun requestAccessibilityPermission(): Boolean {
        // Both dialogs must be accepted before any settings screen opens.
        if (!promptAccessibilityConfirmation()) return false
        return try {
            openAccessibilitySetting()
        } catch (e: ActivityNotFoundException) {
            openAccessibilitySetting(true)
        }
    }

    private suspend fun openAccessibilitySetting(top: Boolean = false): Boolean {
        val intent = if (top) settings.createTopSettingsIntent()
        else settings.createSettingsIntent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        settings.openSetting(intent)
        // True means the screen was opened, not that the service was enabled.
        return true
    }

    private suspend fun promptAccessibilityConfirmation(): Boolean {
        if (!promptAccessibilityConsent()) return false
        val message = context.getString(
            R.string.enable_accessibility_service_message,
            settings.featureName, context.getString(R.string.user_interaction_listener_service)
        )
        return settings.showSettingsConfirmation(message)
    }

    private suspend fun promptAccessibilityConsent(): Boolean {
        val context = settings.context
        val title = context.getString(R.string.accessibility_consent)
        val msg = context.getString(R.string.accessibility_consent_message_restart, context.getString(R.string.app_name))
        return settings.showConfirmation(title, msg, context.getString(R.string.agree))
    }

    companion object {
        /**
         * Lets callers skip this flow when the app does not declare
         * UserInteractionListenerService.
         */
        fun isSupported(context: Context): Boolean =
            AndroidUtil.isServiceDeclared(context, UserInteractionListenerService::class.java)
    }
}
