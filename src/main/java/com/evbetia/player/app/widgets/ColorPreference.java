/*
 * Edits an ARGB colour int in a text dialog and keeps it in the shared preferences under the
 * preference key. The dialog is filled with the stored colour's label. OK parses the text and
 * persists it. The neutral "None" button removes the key, and a missing key is what makes
 * getColorLabel answer null.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A colour stored as an ARGB int, entered as "#RRGGBB", "#AARRGGBB" or a colour name; "None"
 * removes the stored colour.
 */
public class ColorPreference extends DialogPreference {
    private EditText editText;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * "#AARRGGBB" of the stored colour, null when none is set.
     */
    public String getColorLabel() {
        if (!getSharedPreferences().contains(getKey())) {
            return null;
        }
        // Eight hex digits keep the alpha, so opaque red (0xFFFF0000) shows as "#FFFF0000"; the 0
        // default is not reached because the key was checked just above.
        return String.format("#%08X", getPersistedInt(0));
    }

    @Override
    protected View onCreateDialogView() {
        editText = new EditText(getContext());
        editText.setSingleLine();
        editText.setHint("#RRGGBB");
        return editText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        String label = getColorLabel();
        editText.setText(label != null ? label : "");
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton("None", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // The change listener sees null for a removal and can veto it; the key is removed rather
        // than set to 0, so the colour counts as unset.
        if (which == DialogInterface.BUTTON_NEUTRAL && callChangeListener(null)) {
            getSharedPreferences().edit().remove(getKey()).apply();
            notifyChanged();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        String text = editText.getText().toString().trim();
        try {
            int color = Color.parseColor(text);
            if (callChangeListener(color)) {
                persistInt(color);
                notifyChanged();
            }
        } catch (IllegalArgumentException e) {
            // Text that Color.parseColor rejects leaves the stored colour unchanged and only shows
            // a toast.
            Toast.makeText(getContext(), "Invalid colour '" + text + "'", Toast.LENGTH_LONG).show();
        }
    }
}
