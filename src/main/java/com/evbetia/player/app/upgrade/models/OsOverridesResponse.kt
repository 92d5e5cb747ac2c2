/*
 * Gson-mapped list of OS override rules, from which the upgrade version for an Android level is
 * chosen.
 */
package com.evbetia.player.app.upgrade.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class OsOverridesResponse(
    @SerializedName("osOverrides")
    var osOverrides: ArrayList<OsOverrides> = arrayListOf()
) {
    /**
     * Takes Android entries in ascending ceiling order and returns the version of the first whose
     * ceiling exceeds androidOS. For example, ceilings 28 and 30 with androidOS 29 give the
     * version for 30.
     */
    fun tryGetOsOverridesVersion(androidOS: Int): String? {
        return osOverrides
            .filter { it.os == "Android" }
            .sortedWith { o1, o2 ->  o1.convertVersionToInt() - o2.convertVersionToInt() }
            .firstOrNull{ it.convertVersionToInt() > androidOS }
            ?.version
    }
}
