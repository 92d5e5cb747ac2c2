package com.evbetia.player.util.time;

import java.util.Date;

/**
 * Local wall-clock time for schedules.
 */
public interface LocalTimeProvider {

    /**
     * Seconds since local midnight.
     */
    long getCurrentDayTimeInSeconds();

    Date getCurrentDate();
}
