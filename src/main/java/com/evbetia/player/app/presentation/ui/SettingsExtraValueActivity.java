/*
 * Lets the user edit a list of key/value pairs that is kept as JSON under "customExtraInfo" in the
 * app's shared-preferences property store. onCreate binds the views and listeners, then loads and
 * parses the stored JSON into extraValuesList. Every add or delete changes that one list and then
 * calls updateElements, which refreshes the adapter and writes the whole list back. The add
 * button's enabled state is checked again after each text change, and it is enabled only when both
 * trimmed fields are non-empty.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.presentation.adapter.SettingsExtraValueAdapter;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModelList;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.util.Strings;
import com.powerportalz.android.player.R;

import org.apache.commons.lang3.StringUtils;

public class SettingsExtraValueActivity extends Activity {
    private AndroidPropertyStore propertyStore;
    private EditText keyEditText;
    private EditText valueEditText;
    private Button addButton;
    private RecyclerView recyclerView;
    private Gson gson;

    private SettingsExtraValueAdapter extraValueAdapter;
    private ExtraValuePlayerInfoModelList extraValuesList;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsExtraValueActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);
        // The order matters: initViews must run before the listeners and the adapter, because both
        // use the view fields. initProperty must run before setAdapterData, which reads
        // propertyStore.
        initViews();
        initListeners();
        initAdapter();
        initProperty();
        setAdapterData();
    }

    private void initViews() {
        keyEditText = findViewById(R.id.key_edit_text);
        valueEditText = findViewById(R.id.value_edit_text);
        addButton = findViewById(R.id.add_button);
        recyclerView = findViewById(R.id.container);
    }

    private void initListeners() {
        keyEditText.addTextChangedListener(getTextChangedListener());
        valueEditText.addTextChangedListener(getTextChangedListener());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the trimmed pair to the end of the list. Keys are not checked for
                // duplicates, so adding an existing key creates a second entry.
                extraValuesList.getList().add(new ExtraValuePlayerInfoModel(keyEditText.getText().toString().trim(), valueEditText.getText().toString().trim()));
                updateElements();
                // Clearing the fields fires afterTextChanged, which finds both fields empty and
                // disables the button again.
                keyEditText.setText(null);
                valueEditText.setText(null);
            }
        });
    }

    private void initAdapter() {
        extraValueAdapter = new SettingsExtraValueAdapter(getSettingsExtraClickListener());
        // With reverseLayout set to true, position 0 is drawn at the bottom, so the most recently
        // appended entry appears at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        recyclerView.setAdapter(extraValueAdapter);
    }

    private void initProperty() {
        gson = Strings.GSON;
        String sharedPreferencesName = AndroidAppContext.getSharedPreferencesName(this);
        propertyStore = new AndroidPropertyStore(this, sharedPreferencesName);
    }

    private void setAdapterData() {
        String extraValuesJson = propertyStore.getString("customExtraInfo");
        // When nothing has been stored yet, fromJson returns null, and the fallback below starts
        // with an empty list.
        extraValuesList = gson.fromJson(extraValuesJson, ExtraValuePlayerInfoModelList.class);
        if (extraValuesList == null) {
            extraValuesList = new ExtraValuePlayerInfoModelList();
        }
        updateElements();
    }

    /**
     * Saves after every change, so the stored JSON always matches the list the adapter shows.
     */
    private void updateElements() {
        extraValueAdapter.setData(extraValuesList.getList());
        propertyStore.putString("customExtraInfo", gson.toJson(extraValuesList));
    }

    /**
     * The position comes from the row's adapter position and indexes the same list that was handed
     * to the adapter.
     */
    private void deleteElement(int position) {
        extraValuesList.getList().remove(position);
        updateElements();
    }

    private ISettingsExtraClickListener getSettingsExtraClickListener() {
        return new ISettingsExtraClickListener() {

            @Override
            public void onClick(int position) {
                deleteElement(position);
            }
        };
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each field gets its own watcher instance, but both instances read both fields,
                // so editing either field re-evaluates the button. For example, key "a" with value
                // "  " trims to an empty value and disables it.
                String key = keyEditText.getText().toString().trim();
                String value = valueEditText.getText().toString().trim();
                addButton.setEnabled(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value));
            }
        };
    }
}
