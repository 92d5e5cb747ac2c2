package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.preference.ListPreference;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses where the content cache lives: internal storage (value "") or the app's folder on one of
 * the external storage volumes (value: that folder's path).
 */
public class CacheLocationPreference extends ListPreference {

    public CacheLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        entries.add("Internal storage");
        values.add("");
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null) {
                entries.add("External storage " + (i + 1) + " (" + dirs[i].getAbsolutePath() + ")");
                values.add(dirs[i].getAbsolutePath());
            }
        }
        setEntries(entries.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));
    }

    /**
     * Public, so the settings screen reloads the stored location after moving the cache.
     */
    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }
}
