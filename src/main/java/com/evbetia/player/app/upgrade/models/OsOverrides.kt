/*
 * Gson-mapped upgrade rule that pairs an OS name and an OS version ceiling with the version to
 * install.
 */
package com.evbetia.player.app.upgrade.models

import com.google.gson.annotations.SerializedName

data class OsOverrides(
    @SerializedName("os")
    var os: String? = null,
    @SerializedName("osVersionBelow")
    var osVersionBelow: String? = null,
    @SerializedName("version")
    var version: String? = null
) {

    /**
     * A missing ceiling gives -1; a non-numeric one makes toInt throw NumberFormatException.
     */
    fun convertVersionToInt():Int {
        return osVersionBelow?.toInt() ?: -1
    }
}
