/*
 * Builds one Retrofit Api instance with a Gson converter on first use of the object and shares it
 * through apiInterface.
 */
package com.evbetia.player.model.retrofit

import retrofit2.converter.gson.GsonConverterFactory

object Retrofit {
    val apiInterface: Api get() = _retrofitInterface

    private val _retrofitInterface = buildRetrofitInterface()

    private fun buildRetrofitInterface(): Api {
        val builder = retrofit2.Retrofit.Builder()

        // Retrofit requires a base URL; an absolute @Url passed to a call replaces it.
        builder.baseUrl("https://api.github.com/")
        builder.addConverterFactory(GsonConverterFactory.create())

        return builder.build().create(Api::class.java)
    }
}
