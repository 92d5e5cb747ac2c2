/*
 * Shows one key/value entry in a list row and passes taps on its delete button to the listener,
 * along with the row's position. bind clears both texts, then sets them and attaches a new click
 * listener, because a recycled holder can be rebound to a different entry.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.powerportalz.android.player.R;

public class SettingsExtraValueViewHolder extends RecyclerView.ViewHolder {
    private TextView keyTextView;
    private TextView valueTextView;
    private Button deleteButton;

    private ISettingsExtraClickListener clickListener;

    public SettingsExtraValueViewHolder(View itemView, ISettingsExtraClickListener clickListener) {
        super(itemView);
        initViews();
        this.clickListener = clickListener;
    }

    public void bind(ExtraValuePlayerInfoModel model) {
        clearData();
        setData(model);
    }

    private void initViews() {
        keyTextView = itemView.findViewById(R.id.key_text_view);
        valueTextView = itemView.findViewById(R.id.value_text_view);
        deleteButton = itemView.findViewById(R.id.delete_button);
    }

    private void clearData() {
        keyTextView.setText(null);
        valueTextView.setText(null);
    }

    private void setData(ExtraValuePlayerInfoModel model) {
        keyTextView.setText(model.getKey());
        valueTextView.setText(model.getValue());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is tapped, not captured at bind time, so it
                // reflects where the holder sits at that moment.
                clickListener.onClick(getAdapterPosition());
            }
        });
    }
}
