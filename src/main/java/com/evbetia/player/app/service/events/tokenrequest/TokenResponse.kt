/*
 * Reply to a token request with a success flag, token and error text; token defaults to an empty
 * Token instead of null.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class TokenResponse (
    @SerializedName("success")
    var success: Boolean? = null,
    @SerializedName("token")
    var token: Token? = Token(),
    @SerializedName("error")
    var error: String? = null,
)
