/*
 * Starts activities for a result and routes each result back to a callback registered under a
 * caller-chosen string id. The router gives each request a fresh integer request code and records
 * it in two maps, one keyed by code and one by id. For results to reach their callbacks, the
 * activity's results must be passed to the router's onActivityResult. That method removes the
 * entry and then invokes the stored callback.
 */
package com.evbetia.player.util

import android.app.Activity
import android.content.Intent

import com.evbetia.player.app.conf.AppContext

interface ActivityInvoker {

    fun startActivityForResult(intent: Intent, requestId: String, callback: (requestId: String, resultCode: Int, data: Intent?) -> Unit)
    /**
     * Adapts a callback that only needs the result code by wrapping it in the three-argument form,
     * which discards the id and data.
     */
    fun startActivityForResult(intent: Intent, requestId: String, callback: (resultCode: Int) -> Unit) {
        startActivityForResult(intent, requestId) { _, resultCode, _ ->
            callback(resultCode)
        }
    }

    /**
     * Forwards to the three-argument form through a method reference to the interface callback.
     */
    fun startActivityForResult(intent: Intent, requestId: String, callback: OnActivityResultCallback) {
        startActivityForResult(intent, requestId, callback::onActivityResult)
    }

    class ActivityCallbackRouter(private val activity: Activity) : ActivityInvoker {
        override fun startActivityForResult(intent: Intent, requestId: String, callback: (requestId: String, resultCode: Int, data: Intent?) -> Unit) {
            // a new request with the same id replaces the pending one
            removeRequest(requestId)
            // Codes come from a single counter in the companion object that every router shares,
            // which keeps codes distinct across routers; the counter advances even if the start
            // call below throws.
            val request = ActivityInvokeRequest(requestId, codeSeq++, intent, callback)
            AppContext.logger().trace(this, "startActivityForResult $request")
            try {
                activity.startActivityForResult(intent, request.code)
            } catch (ex: Throwable) {
                AppContext.logger().trace(this, "startActivityForResult has failed $request $ex")
                throw ex
            }
            // The request is registered only after the start call returns, so a throwing start
            // leaves no entry behind; any earlier request with this id has already been dropped.
            requestByCode[request.code] = request
            requestById[request.id] = request
        }

        private val requestByCode = mutableMapOf<Int, ActivityInvokeRequest>()
        private val requestById = mutableMapOf<String, ActivityInvokeRequest>()

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // An unknown code returns false so the caller can handle the result another way; a
            // known code is removed before its callback runs, so each request fires at most once.
            val request: ActivityInvokeRequest = removeRequest(requestCode) ?: return false
            AppContext.logger().trace(this, "onActivityResult $request")
            request.callback(request.id, resultCode, data)
            return true
        }

        /**
         * Removes the request from both maps together so that they always stay in step.
         */
        private fun removeRequest(code: Int): ActivityInvokeRequest? {
            val request = requestByCode[code] ?: return null
            requestById.remove(request.id)
            requestByCode.remove(request.code)
            return request
        }

        /**
         * Resolves the id to its code and then reuses the code-based removal.
         */
        private fun removeRequest(id: String): ActivityInvokeRequest? {
            val request = requestById[id] ?: return null
            return removeRequest(request.code)
        }
    }

    companion object {
        private var codeSeq = 500_000_000

        private data class ActivityInvokeRequest(val id: String, val code: Int, val intent: Intent, val callback: (requestId: String, resultCode: Int, data: Intent?) -> Unit)
    }
}
