/*
 * Edits one custom API setting in a form. onAttach reads an optional index from the arguments,
 * onCreate builds the view model over the app preferences, and onCreateView loads that index's
 * setting or a new one, then fills the form and request-type spinner from it. Save copies the form
 * back into the same model object, lets the view model add or update it, and then notifies the
 * host activity. The test button sends the URL and body currently typed, with the chosen method
 * and the model's headers, and shows the reply.
 */
package com.evbetia.player.app.settings.api.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.settings.api.list.KeyValueView
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.retrofit.Retrofit
import com.powerportalz.android.player.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomApiSettingsFragment : Fragment() {

    /**
     * Set in onAttach only when the arguments hold an index. Null means a new setting is created
     * and save appends it.
     */
    private var modificationIndex: Int? = null
    /**
     * Assigned in onCreate, which runs before onCreateView, the first place that uses it.
     */
    private lateinit var viewModel: CustomApiSettingsViewModel

    private lateinit var nameEditText: EditText
    private lateinit var urlEditText: EditText
    private lateinit var bodyEditText: EditText
    private lateinit var refreshIntervalEditText: EditText
    private lateinit var propertyKeyEditText: EditText
    private lateinit var sendEventCheckBox: CheckBox
    private lateinit var eventNameEditText: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.api_settings_fragment, container, false)

        // This must run before the model is read below and before the spinner setup, because both
        // use the view model's current model. It reloads or recreates that model each time the
        // view is built.
        viewModel.selectModifiedOrCreate(modificationIndex)

        // This is the object saveSettings fills in, and it is the view model's current model until
        // selectModifiedOrCreate runs again.
        val currentModelCustom = viewModel.currentModelCustom

        initViews(view)
        setupRequestMethodSpinner(view, inflater)
        // Binds the header list controls to the current model's headers. The instance itself is
        // not kept.
        KeyValueView(
            view,
            R.id.headersRecyclerView,
            R.id.headerKeyEditText,
            R.id.headerValueEditText,
            R.id.addHeaderButton, currentModelCustom.headers
        )
        setEditValues(currentModelCustom)

        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            saveSettings(currentModelCustom)
        }

        // The host activity must implement ApiSettingsCallback, or this cast throws.
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            (activity as ApiSettingsCallback).onCancelClicked()
        }

        view.findViewById<Button>(R.id.test_button).setOnClickListener {
            // The result view is looked up on each click and may be null, which test tolerates.
            test(view.findViewById(R.id.test_result))
        }

        return view
    }

    // Sends the configured request once and shows the outcome in the given view
    private fun test(view: TextView?) {
        val apiInterface = Retrofit.apiInterface
        val url = urlEditText.text.toString()
        val gson = Gson()
        // Gson parses the body into generic values (maps, lists, doubles) so POST re-serializes it
        // as JSON. An empty field yields null, and malformed text is shown as the result instead.
        val json = try {
            gson.fromJson(bodyEditText.text.toString(), Any::class.java)
        } catch (e: JsonParseException) {
            view?.text = e.toString()
            return
        }
        // The method comes from the spinner through the model, while the URL and body are read
        // unsaved from the fields.
        val requestType = viewModel.currentModelCustom.requestType

        val callback = object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // Retrofit calls back on the main thread only where it detects Android (Dalvik);
                // posting keeps the view update on the UI thread elsewhere too.
                view?.post { view.text = "${response.code()} : ${response.message()} \n ${response.body()} \n ${response.raw()}" }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                view?.post { view.text = t.toString() }
            }
        }

        // Any other value, including null, sends nothing and leaves the result view unchanged.
        when (requestType) {
            "GET" -> {
                apiInterface.genericGetRequest(
                    url, viewModel.currentModelCustom.headers.toMap()
                ).enqueue(callback)
            }
            "POST" -> {
                // The body is null when the field was empty.
                apiInterface.genericPostRequest(
                    url, json, viewModel.currentModelCustom.headers.toMap()
                ).enqueue(callback)
            }
        }
    }

    /**
     * Writes the form values into the given model in place, then persists it and hands control
     * back to the activity.
     */
    private fun saveSettings(model: CustomApiSettingModel) {
        with(model) {
            name = nameEditText.text.toString()
            url = urlEditText.text.toString()
            body = bodyEditText.text.toString()
            // An empty field, or one that is no decimal integer, keeps the interval the setting had.
            refreshInterval = refreshIntervalEditText.text.toString().toIntOrNull() ?: refreshInterval
            propertyKey = propertyKeyEditText.text.toString()
            eventName = eventNameEditText.text.toString()
            sendEventOnResponse = sendEventCheckBox.isChecked
        }
        // This adds or updates, depending on the index given to selectModifiedOrCreate.
        viewModel.save()
        (activity as ApiSettingsCallback).onSaveClicked()
    }

    /**
     * Fills the text fields and checkbox from the model; the spinner and headers are set up
     * separately.
     */
    private fun setEditValues(model: CustomApiSettingModel) {
        with(model) {
            nameEditText.setText(name)
            urlEditText.setText(url)
            bodyEditText.setText(body)
            // For example, an interval of 60 shows as "60", and saving "60" unchanged stores 60
            // again.
            refreshIntervalEditText.setText(refreshInterval.toString())
            propertyKeyEditText.setText(propertyKey)
            sendEventCheckBox.isChecked = sendEventOnResponse
            eventNameEditText.setText(eventName)
        }
    }

    private fun initViews(view: View) {
        with(view) {
            nameEditText = findViewById(R.id.name)
            urlEditText = findViewById(R.id.url)
            bodyEditText = findViewById(R.id.requestBodyEditText)
            refreshIntervalEditText = findViewById(R.id.refreshIntervalEditText)
            propertyKeyEditText = findViewById(R.id.propertyKey)
            sendEventCheckBox = findViewById(R.id.sendEventCheckBox)
            eventNameEditText = findViewById(R.id.eventNameEditText)
        }
    }

    /**
     * POST selects position 1 and any other value selects position 0. Because the listener is
     * attached first, Android reports that selection to onItemSelected, which writes the entry at
     * that position back into the model.
     */
    private fun setupRequestMethodSpinner(view: View, inflater: LayoutInflater) {
        view.findViewById<Spinner>(R.id.requestTypeSpinner).apply {
            adapter = ArrayAdapter.createFromResource(
                inflater.context,
                R.array.requestTypesArray,
                android.R.layout.simple_spinner_item
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the entry's text, or null when no parent is given.
                    viewModel.currentModelCustom.requestType = parent?.getItemAtPosition(position) as String?
                }
            }

            if (viewModel.currentModelCustom.requestType == "POST") {
                setSelection(1)
            } else {
                setSelection(0)
            }
        }
    }

    /**
     * Runs before onCreate and onCreateView, so the index is ready when onCreateView picks the
     * model.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val arguments = arguments
        if (arguments != null && arguments.containsKey(INDEX_KEY)) {
            modificationIndex = arguments.getInt(INDEX_KEY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app's preferences serve as the property store behind the repository.
        val preferences = AppContext.getInstance().envConf.getPreferences()
        val factory = ApiSettingsViewModelFactory(preferences)
        // Scoped to this fragment, so it survives configuration changes, and the factory is only
        // used when none exists yet.
        viewModel = ViewModelProvider(this, factory).get(
            CustomApiSettingsViewModel::class.java
        )
    }

    companion object {
        /**
         * The arguments key for the index. Only newInstance(index) puts it there.
         */
        private const val INDEX_KEY = "API_SETTING_NAME"

        fun newInstance(index: Int): CustomApiSettingsFragment {
            val fragment = CustomApiSettingsFragment()
            // The arguments were just set, so the non-null assertion on the next line cannot fail.
            fragment.setArguments(Bundle())
            fragment.arguments!!.putInt(INDEX_KEY, index)
            return fragment
        }

        /**
         * With no arguments the index stays null, so the screen creates a new setting.
         */
        fun newInstance(): CustomApiSettingsFragment {
            return CustomApiSettingsFragment()
        }
    }

    /**
     * Builds a CustomApiSettingsViewModel with a repository over the given store, whatever class
     * is requested.
     */
    class ApiSettingsViewModelFactory(val propertyStore: IPropertyStore) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomApiSettingsViewModel(CustomApiSettingsRepository(propertyStore)) as T
        }
    }
}
