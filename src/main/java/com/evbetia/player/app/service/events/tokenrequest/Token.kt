/*
 * Gson model of the token inside a token response; ttl and timestamp are Long, and every field
 * stays null when its key is absent.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class Token (
    @SerializedName("keyName")
    var keyName: String? = null,
    @SerializedName("ttl")
    var ttl: Long? = null,
    @SerializedName("timestamp")
    var timestamp: Long? = null,
    @SerializedName("capability")
    var capability: String? = null,
    @SerializedName("nonce")
    var nonce: String? = null,
    @SerializedName("mac")
    var mac: String? = null,
)
