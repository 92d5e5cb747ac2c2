/*
 * Holds two optional flags, forceStartTime and forceDuration, under the same JSON names, with
 * equality and hashing over both.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Suppress("unused")
class TimingOptions(
        @Expose @SerializedName("forceStartTime")
        val forceStartTime: Boolean? = null,
        @Expose @SerializedName("forceDuration") val forceDuration: Boolean? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // other?.javaClass is null for a null argument, so this single check rejects null and
        // every other class before the cast below.
        if (javaClass != other?.javaClass) return false

        other as TimingOptions

        if (forceStartTime != other.forceStartTime) return false
        if (forceDuration != other.forceDuration) return false

        return true
    }

    override fun hashCode(): Int {
        // Null flags hash as 0, which matches equals treating two nulls as equal.
        var result = forceStartTime?.hashCode() ?: 0
        result = 31 * result + (forceDuration?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TimingOptions(forceStartTime=$forceStartTime, forceDuration=$forceDuration)"
    }
}
