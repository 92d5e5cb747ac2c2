/*
 * Receives a routed activity result together with the request id it was started under, the result
 * code and the returned data.
 */
package com.evbetia.player.util

import android.content.Intent

interface OnActivityResultCallback {
    fun onActivityResult(requestId: String, resultCode: Int, data: Intent?)
}
