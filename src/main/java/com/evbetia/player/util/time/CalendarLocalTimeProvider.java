/*
 * Reads local wall-clock time from the device for schedule checks.
 */
package com.evbetia.player.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * The device clock in the default time zone.
 */
public class CalendarLocalTimeProvider implements LocalTimeProvider {

    @Override
    public long getCurrentDayTimeInSeconds() {
        Calendar now = Calendar.getInstance();
        // For example, 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
        return now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60L + now.get(Calendar.SECOND);
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
