package com.evbetia.player.app.settings.api.list

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * Only afterTextChanged is forwarded; the other callbacks are left empty.
 */
fun EditText.changeListener(listener: (Editable?) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            listener.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    })
}

fun EditText.linkToLiveData(lifecycleOwner: LifecycleOwner, liveData: MutableLiveData<String>) {
    // set listener for updating LiveData value on text change
    this.changeListener {
        val editTextStringValue = it.toString()

        // setText from the observer fires this listener again; skipping equal text stops the
        // feedback loop.
        if(editTextStringValue != liveData.value) {
            liveData.postValue(editTextStringValue)
        }
    }

    // observe the live data and update text view on post change (or initial set to view); text
    // that is already shown is not set again, so the cursor stays where the user types
    liveData.observe(lifecycleOwner) {
        if (it != this.text.toString()) this.setText(it)
    }
}
