/*
 * Body of a token request: environment type, brand and channels; channels starts empty and
 * mutable, so callers can append entries directly.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class TokenRequest (
    @SerializedName("envType")
    var envType: String? = null,
    @SerializedName("brand")
    var brand: String? = null,
    @SerializedName("channels")
    var channels: MutableList<Channels> = mutableListOf(),
)
