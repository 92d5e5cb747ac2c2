/*
 * Event payload: a nullable creative key and an open map of parameters, whose JSON numbers Gson
 * reads as Double.
 */
package com.evbetia.player.app.service.events.models

import com.google.gson.annotations.SerializedName

data class RemoteEventData(
    @SerializedName("creativeKey")
    var creativeKey: String? = null,
    @SerializedName("creativeParams")
    var creativeParams: Map<String, Any>? = null
)
