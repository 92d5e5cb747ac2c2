/*
 * Holds one configured API request: its URL, body, header pairs and request type, plus a refresh
 * interval and an optional event to raise on response.
 */
package com.evbetia.player.app.service.settings.api.models

data class CustomApiSettingModel(
    var name : String? = null,
    var url : String? = null,
    var body : String? = null,
    var headers : MutableList<Pair<String, String>> = ArrayList(),
    var requestType : String? = null,
    var propertyKey : String? = null,
    var refreshInterval: Int = 0,
    var sendEventOnResponse: Boolean = false,
    var eventName: String? = null,
    )
