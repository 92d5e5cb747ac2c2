/*
 * Shows the key/value list in a RecyclerView: setData swaps in the list, onCreateViewHolder
 * inflates a row and gives its holder the click listener, and onBindViewHolder binds the model at
 * each position.
 */
package com.evbetia.player.app.presentation.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.presentation.viewholder.SettingsExtraValueViewHolder;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.powerportalz.android.player.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the custom key/value pairs; each row's delete button reports its position to the listener.
 */
public class SettingsExtraValueAdapter extends RecyclerView.Adapter<SettingsExtraValueViewHolder> {
    private final ISettingsExtraClickListener clickListener;
    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private List<ExtraValuePlayerInfoModel> items = new ArrayList<>();

    public SettingsExtraValueAdapter(ISettingsExtraClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Shows the given list (kept, not copied) and redraws all rows.
     */
    public void setData(List<ExtraValuePlayerInfoModel> items) {
        this.items = items;
        // No diff is computed, so every row is rebound and the count is read again from the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public SettingsExtraValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_extra_value_item, parent, false);
        // Every holder shares the one listener, which receives only a row position and no model.
        return new SettingsExtraValueViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(SettingsExtraValueViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
