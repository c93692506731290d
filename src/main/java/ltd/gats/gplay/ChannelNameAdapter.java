/*
 * Shows channel names as a selectable text list, marking the selected row with pink text on a dark
 * background. It works on its own copy of the list, taken at construction or in setFilteredList,
 * so later changes to the caller's list do not show until setFilteredList is called again. The
 * selection can be set from outside or by tapping a row, and a tap also passes the channel to the
 * listener when one is set.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChannelNameAdapter extends RecyclerView.Adapter<ChannelNameAdapter.ViewHolder> {
    public interface OnChannelClickListener {
        void onChannelClick(ChannelModel channel);
    }

    private List<ChannelModel> channels;
    private final OnChannelClickListener listener;
    private int selectedIndex = -1;

    public ChannelNameAdapter(Context context, List<ChannelModel> channels, OnChannelClickListener listener) {
        this.channels = new ArrayList<>(channels);
        this.listener = listener;
    }

    public void setFilteredList(List<ChannelModel> filtered) {
        this.channels = new ArrayList<>(filtered);
        // A new list resets the selection to its first row, or to -1 when the list is empty, so
        // the index never points past the new list.
        this.selectedIndex = channels.isEmpty() ? -1 : 0;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // Any out-of-range index, including -1, clears the selection. In every case all rows are
        // redrawn.
        if (index >= 0 && index < channels.size()) {
            this.selectedIndex = index;
        } else {
            this.selectedIndex = -1;
        }
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_name, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);
        holder.name.setText(channel.name);
        boolean isSelected = (position == selectedIndex);
        holder.name.setTextColor(isSelected ? Color.parseColor("#FF4081") : Color.WHITE);
        holder.itemView.setBackgroundColor(isSelected ? Color.parseColor("#222232") : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            int prev = selectedIndex;
            // Reads the holder's current position rather than the one it was bound with, so the
            // highlight lands on the tapped row even after the list has shifted.
            selectedIndex = holder.getAdapterPosition();
            notifyItemChanged(prev);
            notifyItemChanged(selectedIndex);
            if (listener != null) listener.onChannelClick(channel);
        });
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.channelNameOnly);
        }
    }
}
