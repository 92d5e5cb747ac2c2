/*
 * Gson model of an event: name, category and nested payload, each left null when its JSON key is
 * absent.
 */
package com.evbetia.player.app.service.events.models

import com.google.gson.annotations.SerializedName

data class RemoteEvent (
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("category")
    var category: String? = null,
    @SerializedName("data")
    var data: RemoteEventData? = null
)
