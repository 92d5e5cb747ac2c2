/*
 * Sends a GET request to a given URL and handles the JSON reply asynchronously through one shared
 * callback. The callback maps the reply onto TouchHttpResponse. The eventData part goes to the
 * remote property store, and the event name, wrapped in a one-element list, goes to the events
 * handler. A missing body, a reply flagged as failed, and transport failures are only logged.
 */
package com.evbetia.player.app.service.touch.http

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import com.evbetia.player.model.retrofit.Retrofit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TouchHttpRequestService(
    private val eventsHandler: EventsHandler,
    private val propertyStore: RemoteEventPropertiesStore
): Loggable() {
    val gson = Gson()
    /**
     * Every request made by this service reports to this same callback instance.
     */
    val callback: Callback<JsonObject> = object : Callback<JsonObject> {
        override fun onResponse(
            call: Call<JsonObject>,
            jsonResponse: Response<JsonObject>
        ) {
            if (jsonResponse.body() != null) {
                val responseBody = gson.fromJson(jsonResponse.body()!!, TouchHttpResponse::class.java)
                // Only an explicit false counts as failure, so a reply without a success field is
                // processed as a success.
                if(responseBody.success == false) {
                    logError("failed response. Error: ${responseBody.error}")
                } else {
                    // Either part may be absent and is then skipped; the store receives eventData
                    // before the handler receives the event.
                    val event = responseBody?.data?.event
                    val eventData = responseBody?.data?.eventData
                    eventData?.let {
                        propertyStore.onRemoteEventReceived(it)
                    }
                    event?.let {
                        eventsHandler.onEvent(listOf(it))
                    }
                }
            } else {
                logError("responseBody is null")
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logError("response to ${call.request().url()} is failed.", t)
        }
    }

    fun performHttpRequest(url: String) {
        logTrace("Performing request to: $url")
        // enqueue returns at once, and the reply is handled later in the callback.
        Retrofit.apiInterface.genericGetRequest(url).enqueue(callback)
    }

}
