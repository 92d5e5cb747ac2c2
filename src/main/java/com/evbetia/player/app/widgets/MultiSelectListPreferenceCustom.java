/*
 * Shows entries as checkboxes and keeps the chosen values as a string set, both in memory and in
 * the preferences. The dialog edits a working copy, newValues, which is filled from values when
 * the dialog is built. Only an OK close that the change listener accepts copies it back through
 * setValues, which stores the set and notifies. Entries and entryValues are parallel arrays and
 * must be set, by XML or setEntries, before the dialog opens.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select list in a dialog, stored as a string set. Entries and values come from
 * android:entries / android:entryValues; the close listener is told when the dialog closes.
 */
public class MultiSelectListPreferenceCustom extends DialogPreference implements IDialogClosablePreference {
    /**
     * Read by index in the constructor: 0 is entries, 1 is entryValues.
     */
    private static final int[] ENTRY_ATTRS = {android.R.attr.entries, android.R.attr.entryValues};

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private final Set<String> values = new HashSet<>();
    private final Set<String> newValues = new HashSet<>();
    private OnDialogCloseListener onDialogCloseListener;

    public MultiSelectListPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ENTRY_ATTRS);
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    protected void setEntries(CharSequence[] entries, CharSequence[] entryValues) {
        this.entries = entries;
        this.entryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public Set<String> getValues() {
        return values;
    }

    /**
     * Replaces the selection and stores it.
     */
    public void setValues(Set<String> values) {
        this.values.clear();
        this.values.addAll(values);
        persistStringSet(values);
        notifyChanged();
    }

    @Override
    public void setOnDialogCloseListener(OnDialogCloseListener listener) {
        onDialogCloseListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        newValues.clear();
        newValues.addAll(values);
        // checked[i] matches entryValues[i], and the click callback's index is mapped back to a
        // value the same way.
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checked[i] = values.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(entries, checked, (dialog, which, isChecked) -> {
            if (isChecked) {
                newValues.add(entryValues[which].toString());
            } else {
                newValues.remove(entryValues[which].toString());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && callChangeListener(newValues)) {
            // A copy, so the stored set is not the working set that the next dialog clears and
            // refills.
            setValues(new HashSet<>(newValues));
        }
        // Called on every close, OK or cancel, after any accepted selection has been stored.
        if (onDialogCloseListener != null) {
            onDialogCloseListener.onDialogClose(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The android:defaultValue is given as an array; without one the default is an empty set.
        CharSequence[] defaults = a.getTextArray(index);
        Set<String> result = new HashSet<>();
        if (defaults != null) {
            for (CharSequence value : defaults) {
                result.add(value.toString());
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Set<String> initial = defaultValue != null ? (Set<String>) defaultValue : Collections.emptySet();
        // The fallback is a copy because setValues clears values before adding. If the key were
        // absent and values itself came back as the result, the clear would empty it and the
        // selection would be lost.
        setValues(restorePersistedValue ? getPersistedStringSet(new HashSet<>(values)) : initial);
    }
}
