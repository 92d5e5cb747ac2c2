/*
 * One channel entry of a token request, holding only a nullable id.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class Channels (
    @SerializedName("channelId")
    var channelId: String? = null,
)
