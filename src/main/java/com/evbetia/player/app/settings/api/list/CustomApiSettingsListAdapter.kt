/*
 * Binds each custom API setting model to a row that shows its name with edit and delete buttons,
 * and reports clicks to the two callbacks as the row's position in the list. The adapter reads the
 * list it was given on each bind and does not copy it, so the owner must call a notify method
 * after changing that list.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.powerportalz.android.player.R

class CustomApiSettingsListAdapter(
    private val items: List<CustomApiSettingModel>,
    private val editClickListener: (Int) -> Unit,
    private val deleteClickListener: (Int) -> Unit
) :
    RecyclerView.Adapter<CustomApiSettingsListAdapter.SettingsListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsListViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.api_settings_list_item, parent, false)
        return SettingsListViewHolder(v)
    }

    override fun onBindViewHolder(holder: SettingsListViewHolder, position: Int) {
        holder.nameTextView.text = items[position].name

        // The position is captured when the row is bound, and the listeners are set again on each
        // bind because holders are recycled across rows.
        holder.editButton.setOnClickListener {
            editClickListener(position)
        }

        holder.deleteButton.setOnClickListener {
            deleteClickListener(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class SettingsListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameTextView: TextView = view.findViewById(R.id.name)
        val editButton: Button = view.findViewById(R.id.edit)
        val deleteButton: Button = view.findViewById(R.id.delete)

    }
}
