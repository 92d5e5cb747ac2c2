package com.evbetia.player.util.permissions.verifier

import android.content.Context

import com.evbetia.player.app.conf.IAppContext

class PermissionVerifier(
	private val featureCaption: String,
	private val getValue: (IAppContext) -> Boolean?,
	private val hasPermission: (Context) -> Boolean,
	private val uiSwitch: ((Boolean) -> Unit)? = null
) {
	fun verify(context: Context, appContext: IAppContext): String? {
		val isEnabled = getValue(appContext) ?: false
		// Reached only when enabled, so this means enabled without permission. A null value counts
		// as disabled.
		return if (isEnabled && hasPermission(context) != isEnabled) {
			// force the switch off in case that hasn't already been done
			uiSwitch?.invoke(false)
			featureCaption
		} else null
	}
	
	/**
	 * Set immediate UI switch toggle in case of a permission issue
	 * - syntactic sugar for where a view is passed as a Checkable interface
	 */
	fun withUiSwitch(`switch`: Checkable) = withUiSwitch { `switch`.setChecked(it) }
	
	/**
	 * Returns a new verifier and leaves this one unchanged.
	 */
	private fun withUiSwitch(function: (Boolean) -> Unit) =
		PermissionVerifier(featureCaption, getValue, hasPermission, function)
	
	interface Checkable {
		fun setChecked(b: Boolean)
	}
}
