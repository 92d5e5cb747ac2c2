/*
 * Shows key and value pairs as rows with a remove button and passes the clicked row's position to
 * the delete callback. It keeps the list it was given, so the owner changes that list and then
 * notifies the adapter.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.powerportalz.android.player.R

class KeyValueAdapter(
    private val items: List<Pair<String,String>>,
    private val deleteClickListener: (Int) -> Unit
) :
    RecyclerView.Adapter<KeyValueAdapter.KeyValueViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.api_settings_key_value_item, parent, false)
        return KeyValueViewHolder(v)
    }

    override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
        holder.keyTextView.text = items[position].first
        holder.valueTextView.text = items[position].second

        // Set again on every bind, since a recycled holder would otherwise keep the previous row's
        // position.
        holder.deleteButton.setOnClickListener {
            deleteClickListener(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class KeyValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val keyTextView: TextView = view.findViewById(R.id.keyTextView)
        val valueTextView: TextView = view.findViewById(R.id.valueTextView)
        val deleteButton: Button = view.findViewById(R.id.removeButton)

    }
}
