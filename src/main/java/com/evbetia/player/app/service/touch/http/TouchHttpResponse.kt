/*
 * Gson mapping of the touch HTTP reply: a success flag, an optional error text and version, and a
 * data block carrying the event name and free-form JSON eventData. Every field is nullable and
 * stays null when the reply omits it.
 */
package com.evbetia.player.app.service.touch.http

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TouchHttpResponse (
    @SerializedName("success")
    var success: Boolean? = null,
    @SerializedName("data")
    var data: Data? = null,
    @SerializedName("version")
    var version: String? = null,
    @SerializedName("error")
    var error: String? = null,
) {
    data class Data(
        @SerializedName("company_key")
        var companyKey: String? = null,
        @SerializedName("barcode")
        var barcode: String? = null,
        @SerializedName("event")
        var event: String? = null,
        @SerializedName("eventData")
        var eventData: JsonObject? = null
    )
}
