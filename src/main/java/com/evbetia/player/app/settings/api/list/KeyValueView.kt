/*
 * Turns an existing layout into an editor for a mutable list of key and value pairs: a
 * RecyclerView lists them, and two text fields plus an add button append new pairs. Both add and
 * remove change the caller's list in place, so it holds the edited result. All wiring happens in
 * init, so the views must already exist in parentView.
 */
package com.evbetia.player.app.settings.api.list

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.apache.commons.lang3.StringUtils

class KeyValueView(
    private val parentView: View,
    @IdRes private val recyclerViewId: Int,
    @IdRes private val keyEditTextId: Int,
    @IdRes private val valueEditTextId: Int,
    @IdRes private val addButtonId: Int,
    val values: MutableList<Pair<String, String>>
){

    init {
        val recyclerView = this.parentView.findViewById<RecyclerView>(recyclerViewId)
        val keyValueAdapter = KeyValueAdapter(values) { removePosition ->
            values.removeAt(removePosition)
            recyclerView.adapter?.notifyDataSetChanged()
        }

        recyclerView.adapter = keyValueAdapter

        val recyclerViewLayoutManager =
            LinearLayoutManager(parentView.context, LinearLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = recyclerViewLayoutManager

        val keyEditText = parentView.findViewById<EditText>(keyEditTextId)
        val valueEditText = parentView.findViewById<EditText>(valueEditTextId)

        parentView.findViewById<Button>(addButtonId).setOnClickListener {
            val key = keyEditText.text.toString()
            val value = valueEditText.text.toString()

            // Both fields must be non-empty, otherwise a toast rejects the pair; duplicate keys
            // are accepted.
            if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                Toast.makeText(parentView.context, "Key or value is empty", Toast.LENGTH_SHORT)
                    .show()
            } else {
                values.add(Pair(key, value))
                keyValueAdapter.notifyDataSetChanged()
            }
        }
    }
}
