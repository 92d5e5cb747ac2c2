/*
 * Edits the server base URL as a trimmed string in a text dialog, and wraps the stored value in an
 * EnvProfileConf through getModel.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.evbetia.player.app.conf.EnvProfileConf;

/**
 * Selects the server profile: the stored value is the server base URL (empty: no server), edited
 * in a dialog.
 */
public class ServerPreference extends DialogPreference {
    private EditText editText;

    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The profile of the stored value.
     */
    public EnvProfileConf getModel() {
        // An unset value gives an EnvProfileConf built from the empty string.
        return new EnvProfileConf(getPersistedString(""));
    }

    @Override
    protected View onCreateDialogView() {
        editText = new EditText(getContext());
        editText.setSingleLine();
        editText.setHint("https://");
        return editText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        editText.setText(getPersistedString(""));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String value = editText.getText().toString().trim();
        // The text is read on every close but stored only on OK and when the change listener
        // accepts it; cancel keeps the old URL.
        if (positiveResult && callChangeListener(value)) {
            persistString(value);
            notifyChanged();
        }
    }
}
