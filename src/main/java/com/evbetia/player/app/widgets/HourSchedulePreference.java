package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Multi-select of times of day in half-hour steps; entries and values are "HH:MM"
 * ("00:00" .. "23:30").
 */
public class HourSchedulePreference extends MultiSelectListPreferenceCustom {

    public HourSchedulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] times = new CharSequence[48];
        for (int i = 0; i < times.length; i++) {
            times[i] = String.format(Locale.US, "%02d:%02d", i / 2, (i % 2) * 30);
        }
        setEntries(times, times);
    }
}
