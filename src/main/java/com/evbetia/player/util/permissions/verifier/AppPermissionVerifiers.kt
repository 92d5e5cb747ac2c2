/*
 * Checks that features switched on also hold the permissions they need. It runs the two built-in
 * verifiers plus any passed to the call. A synchronous pass returns early when nothing fails.
 * Otherwise a coroutine on the Main dispatcher waits up to verifyMaxDelayMs for the check to pass,
 * then checks again and posts one red system message naming the features that still fail.
 */
package com.evbetia.player.util.permissions.verifier

import android.content.Context
import android.graphics.Color

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.permissions.AutoStartPermissionHandler
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppPermissionVerifiers {
	
	companion object {
		
		/**
		 * Upper bound in milliseconds for the wait in verifyAll.
		 */
		val verifyMaxDelayMs = 500
		
		private val verifiers = listOf(
			AutoStartPermissionHandler.verifier,
			RestartOnInactivityPermissionHandler.verifier
		)
		
		@JvmStatic
		fun verifyAll(
			context: Context,
			appContext: IAppContext,
			vararg addVerifiers: PermissionVerifier
		) {
			// Kept as a lambda so the same check can serve as the wait condition.
			val noFailedFeatures = { getFailedCaptions(context, appContext, *addVerifiers).isEmpty() }
			if (noFailedFeatures()) return
			
			// there may be a problem, run the full test
			CoroutineScope(Dispatchers.Main).launch {
				// wait a little to make sure that the permissions toggle, if in progress, has time to sync
				appContext.waitOnUiUntil(noFailedFeatures, verifyMaxDelayMs)
				
				// Checked again so that only features still failing after the wait are reported.
				val remainingFailedCaptions = getFailedCaptions(context, appContext, *addVerifiers)
				if (remainingFailedCaptions.isNotEmpty()) {
					// One caption gives "'A' was ON but lacks…"; two give "'A', 'B' were ON but
					// lack…".
					val single = remainingFailedCaptions.size == 1
					appContext.displaySystemMessage(
						null,
						"${remainingFailedCaptions.joinToString(", ")} " +
							"${if (single) "was" else "were"} ON but " +
							"lack${if (single) "s" else ""} the required permissions, please re-toggle",
						Color.RED
					)
				}
			}
		}
		
		/**
		 * Blank captions are dropped and the rest are quoted. The sorted set removes duplicates
		 * and orders the captions, so the message text is stable.
		 */
		private fun getFailedCaptions(
			context: Context,
			appContext: IAppContext,
			vararg addVerifiers: PermissionVerifier
		) = (verifiers + addVerifiers)
			.mapNotNull { verifier -> verifier.verify(context, appContext)?.takeIf { it.isNotBlank() }?.let { "'$it'" } }
			.toSortedSet()
	}
}
