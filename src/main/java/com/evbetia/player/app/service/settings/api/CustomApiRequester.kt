/*
 * Polls one configured HTTP endpoint on a fixed interval and forwards only responses whose content
 * differs from the previous one. start schedules performRequest on a Timer, which sends a GET or
 * POST through the shared Retrofit interface and hands the asynchronous result to callback.
 * callback passes each new body to resultCallback with the setting's property key, then may store
 * it and raise the setting's event. previousResponseBody is the only state kept between polls, and
 * stop clears it and cancels the timer.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import com.evbetia.player.model.retrofit.Retrofit
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.text.equals

/**
 * resultCallback receives the setting's property key, which may be null, together with each
 * changed response body.
 */
class CustomApiRequester(private val customApiRequestModel: CustomApiSettingModel,
                         private val resultCallback: (propertyKey: String?, result: JsonObject) -> Unit) : KoinComponent {

    companion object {
        private val TAG: String = CustomApiRequester::class.java.simpleName
        private const val minimumRequestIntervalSeconds = 1
        const val GET: String = "GET"
        const val POST: String = "POST"
    }

    /**
     * Last body that was forwarded; JsonObject compares by content, so a poll returning equal JSON
     * is ignored until stop resets this to null.
     */
    private var previousResponseBody: JsonObject? = null
    private val timer = Timer()
    private val logger: ILogger = AppContext.logger()
    private val eventsHandler: EventsHandler by inject()

    private val callback = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            // A response without a parsed body, such as one with an unsuccessful status, ends here
            // and leaves previousResponseBody unchanged.
            val responseBody = response.body() ?: return

            // if the same as last response - cancel
            if (responseBody == previousResponseBody) {
                return
            }

            previousResponseBody = responseBody
            logger.trace(TAG, "Response changed. $customApiRequestModel response code: ${response.code()}; response body: ${responseBody}; raw response: ${response.raw()}")
            resultCallback.invoke(customApiRequestModel.propertyKey, responseBody)
            sendEvent(responseBody)
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logger.error(TAG, "request failure requestModel: $customApiRequestModel error : $t")
            t.printStackTrace()
        }
    }


    fun start() {
        logger.debug(TAG, "start for : ${customApiRequestModel.name}")
        // The first run is immediate (delay 0), then it repeats every interval on the timer's
        // thread; start can't follow stop, because a cancelled Timer accepts no new tasks.
        timer.schedule(object : TimerTask() {
            override fun run() {
                performRequest()
            }
        }, 0, getRequestIntervalMillis())
    }

    /**
     * Clamps refreshInterval to at least one second before converting: 0 or a negative value gives
     * 1000 ms, and 15 gives 15000 ms.
     */
    fun getRequestIntervalMillis() : Long {
        return (if (customApiRequestModel.refreshInterval >= minimumRequestIntervalSeconds) customApiRequestModel.refreshInterval else minimumRequestIntervalSeconds) * 1000L
    }

    fun stop() {
        previousResponseBody = null;
        logger.debug(TAG, "stop for : ${customApiRequestModel.name}")
        timer.cancel()
    }

    private fun performRequest() {
        val apiInterface = Retrofit.apiInterface
        // Request types match case-sensitively, so anything other than exactly GET or POST makes
        // this tick send nothing.
        if (customApiRequestModel.requestType.equals(GET, ignoreCase = false)) {
            apiInterface.genericGetRequest(customApiRequestModel.url!!, customApiRequestModel.headers.toMap()).enqueue(callback)
        } else if (customApiRequestModel.requestType.equals(POST, ignoreCase = false)) {
            // The body string is parsed into a generic Gson value on every poll before it is sent.
            apiInterface.genericPostRequest(customApiRequestModel.url!!, Gson().fromJson(customApiRequestModel.body, Any::class.java), customApiRequestModel.headers.toMap()).enqueue(callback)
        }
    }

    private fun sendEvent(result: JsonObject) {
        val eventName = customApiRequestModel.eventName
        // The response is written to the property store before the event is raised, and neither
        // happens unless both the flag and an event name are set.
        if (customApiRequestModel.sendEventOnResponse && eventName != null) {
            writeResponseDataToPropertyStore(result)
            eventsHandler.onEvent(listOf(eventName))
        }
    }

    private fun writeResponseDataToPropertyStore(result: JsonObject) {
        val remoteEventPropertiesStore: RemoteEventPropertiesStore = AppContext.getInstance().remoteEventPropertiesStore
        remoteEventPropertiesStore.onRemoteEventReceived(result)
    }
}
