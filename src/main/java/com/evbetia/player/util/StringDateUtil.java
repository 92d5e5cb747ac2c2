package com.evbetia.player.util;

import com.evbetia.player.util.time.LocalTimeProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Schedule checks on "yyyy-MM-dd HH:mm:ss" dates, seconds of the day and weekday masks, against
 * the LocalTimeProvider's clock.
 */
public class StringDateUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int DAY_SECONDS = 86400;

    private final Lazy<LocalTimeProvider> timeProvider = KoinJavaComponent.inject(LocalTimeProvider.class);

    /**
     * from <= now < to; a blank bound is open. With yearly recurrence both dates are taken in the
     * current year, and a range whose start falls after its end spans the new year.
     */
    public boolean isCurrentDateBetween(String from, String to, boolean yearlyRecurring) {
        Date now = timeProvider.getValue().getCurrentDate();
        Date fromDate = StringUtils.isBlank(from) ? null : stringToDate(from, now, yearlyRecurring);
        Date toDate = StringUtils.isBlank(to) ? null : stringToDate(to, now, yearlyRecurring);
        if (yearlyRecurring && fromDate != null && toDate != null && fromDate.after(toDate)) {
            return !now.before(fromDate) || now.before(toDate);
        }
        return (fromDate == null || !now.before(fromDate)) && (toDate == null || now.before(toDate));
    }

    /**
     * fromSec <= now < toSec in seconds of the day; a missing start is midnight, a missing or 0 end
     * is the end of the day, and a start after the end spans midnight.
     */
    public boolean isCurrentTimeWithinRecurrenceTime(Integer fromSec, Integer toSec) {
        long from = fromSec != null ? fromSec : 0;
        long to = toSec != null && toSec != 0 ? toSec : DAY_SECONDS;
        long now = timeProvider.getValue().getCurrentDayTimeInSeconds();
        if (from <= to) {
            return now >= from && now < to;
        }
        return now >= from || now < to;
    }

    /**
     * Bit 6 - d of the mask marks week day d (0 = Sunday, so bit 6 is Sunday and bit 0 Saturday);
     * no mask allows every day.
     */
    public boolean isCurrentDayWithinSelectedDays(Integer daysOfWeek) {
        if (daysOfWeek == null) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        now.setTime(timeProvider.getValue().getCurrentDate());
        int day = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        return ((daysOfWeek >> (6 - day)) & 1) == 1;
    }

    /**
     * Parses a local "yyyy-MM-dd HH:mm:ss" date; with yearly recurrence its year is replaced by the
     * year of reference.
     *
     * @throws IllegalArgumentException when the text is not such a date
     */
    public Date stringToDate(String value, Date reference, boolean yearlyRecurring) {
        Date date;
        try {
            date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date '" + value + "'", e);
        }
        if (!yearlyRecurring) {
            return date;
        }
        Calendar referenceCalendar = Calendar.getInstance();
        referenceCalendar.setTime(reference);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, referenceCalendar.get(Calendar.YEAR));
        return calendar.getTime();
    }

    /**
     * Today at the given second of the day.
     */
    public Date secToDayTime(Integer seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeProvider.getValue().getCurrentDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }
}
