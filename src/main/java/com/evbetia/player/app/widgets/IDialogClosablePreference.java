package com.evbetia.player.app.widgets;

import android.preference.Preference;

/**
 * A preference that edits its value in a dialog and reports when the dialog closes.
 */
public interface IDialogClosablePreference {

    interface OnDialogCloseListener {
        /**
         * @param preference the preference whose dialog was closed
         * @return true when the close was handled
         */
        boolean onDialogClose(Preference preference);
    }

    void setOnDialogCloseListener(OnDialogCloseListener listener);
}
