/*
 * Seconds-to-milliseconds helper, exposed to Java as PlayScheduleValidatorKt; 90 seconds gives
 * 90000.
 */
@file:JvmName("PlayScheduleValidatorKt")

package com.evbetia.player.model.item.schedule

fun secToMillis(seconds: Long) : Long {
    return seconds*1000
}
