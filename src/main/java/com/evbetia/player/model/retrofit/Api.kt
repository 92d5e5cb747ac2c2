/*
 * Declares the Retrofit endpoints for token requests and generic JSON calls. Each method receives
 * its address at call time through @Url, which is resolved against the builder's base URL.
 */
package com.evbetia.player.model.retrofit

import com.google.gson.JsonObject
import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.app.service.events.tokenrequest.TokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface Api {
    @POST
    fun ablyRequestToken(@Url url: String, @Body tokenRequest: TokenRequest): Call<TokenResponse>

    /**
     * Headers default to none, so callers may pass just the URL; bodies are parsed into a raw Gson
     * JsonObject.
     */
    @GET
    fun genericGetRequest(@Url url: String, @HeaderMap headers: Map<String, String> = emptyMap()): Call<JsonObject>

    @POST
    fun genericPostRequest(@Url url: String, @Body body: Any, @HeaderMap headers: Map<String, String>): Call<JsonObject>
}
