/*
 * Drives the path that sends a user to system settings for a named feature: confirmation dialogs,
 * launching the settings screen and building the intent for it. Dialog button clicks and the
 * activity result are turned into coroutine resumes with suspendCoroutine, so callers suspend
 * until the user acts. Intent creation first targets this app's own settings page and falls back
 * to the generic page for the action. Warnings go through a MessageDisplay created at construction
 * and are prefixed with featureName.
 */
package com.evbetia.player.util.permissions.request

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.log.MessageDisplay
import com.evbetia.player.util.ActivityInvoker
import com.powerportalz.android.player.R

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionSettingsHelper(
	val featureName: String,
	val context: Context,
	private val activityInvoker: ActivityInvoker
) {
	/**
	 * The string resource is read only on the first access of appName.
	 */
	private val _appName = lazy { context.getString(R.string.app_name) }
	val appName get() = _appName.value
	val display: MessageDisplay<Context> = AndroidAppContext.instance.createMessageDisplay(context, this)

	suspend fun showSettingsConfirmation(message: CharSequence) =
		showConfirmation(
			title = context.getString(R.string.permission_required),
			message = message,
			positiveText = context.getString(R.string.go_to_settings)
		)

	suspend fun showConfirmation(
		title: String,
		message: CharSequence,
		positiveText: String
	) = suspendCoroutine<Boolean> { cont ->
		AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setOnDismissListener {
				// resume to escape
				try {
					// A button click also dismisses the dialog, so this listener runs after the
					// continuation was already resumed; the second resume throws
					// IllegalStateException, which is caught below.
					cont.resume(false)
				} catch (_: IllegalStateException) {
					// in case it already resumed somewhere else
				}
			}
			.setNegativeButton(context.getString(R.string.not_now)) { _, _ -> cont.resume(false) }
			.setPositiveButton(positiveText) { _, _ -> cont.resume(true) }
			.show()
	}

	/**
	 * The request key is the intent action plus "_setting". The coroutine resumes with whatever
	 * result code the invoker reports.
	 */
	suspend fun openSetting(intent: Intent) = suspendCoroutine<Int> { cont ->
		activityInvoker.startActivityForResult(
			intent,
			"${intent.action}_setting"
		) { resultCode ->
			cont.resume(resultCode)
		}
	}

	/**
	 * @return an intent that opens the system's top settings.
	 */
	fun createTopSettingsIntent(): Intent {
		return createSettingsIntent(Settings.ACTION_SETTINGS, addPackageUri = false)
	}

	/**
	 * Creates the best settings intent:
	 * * with package URI (the app's package name)
	 * * without package URI
	 * * or throws ActivityNotFoundException
	 */
	fun createSettingsIntent(
		activityAction: String,
		addPackageUri: Boolean = true
	): Intent {
		try {
			// With addPackageUri the data is "package:<packageName>", which points the settings
			// screen at this app.
			val intent = Intent(activityAction,
				if (addPackageUri) Uri.parse("package:${context.packageName}") else null)
			// Only an intent that resolves to at least one default-category activity is returned.
			val resolved = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
			if (resolved.isNotEmpty()) {
				return intent
			} else {
				// no error but also no activity...
				throw ActivityNotFoundException("no activity to handle $activityAction")
			}
		} catch (ex: ActivityNotFoundException) {
			// Retries at most once, because the retry passes addPackageUri = false and therefore
			// rethrows if it also fails to resolve.
			if (addPackageUri) {
				// try again with no package if this was tried as `add package`
				return createSettingsIntent(activityAction, addPackageUri = false)
			} else {
				throw ex
			}
		}
	}

	fun showWarning(message: String, cause: Throwable? = null) {
		// A featureName "Auto start" and the message "x" show as "Auto start: x".
		display.warn.show("$featureName: $message", cause)
	}

	fun showNoGrantWarning() {
		showWarning("permissions were not granted")
	}
}
