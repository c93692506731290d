/*
 * Binds a list of channels into rows that show the name, a logo loaded with Glide, a favorite icon
 * and an orange highlight on the selected row. Tapping a row moves the highlight and passes the
 * channel to the listener. A long press flips the channel's favorite state through FavoriteUtils
 * and then notifies the listener. The favorite stream ids are loaded at construction and again in
 * refreshFavorites. The adapter keeps the caller's list by reference, so changes to that list need
 * a notify call before they show.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ltd.gats.gplay.utils.FavoriteUtils;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    /**
     * Callbacks for row presses; the long-press callback has an empty default, so implementers
     * that only handle taps need not override it.
     */
    public interface OnChannelClickListener {
        void onChannelClick(ChannelModel channel);

        default void onChannelLongClick(ChannelModel channel) {}
    }

    private List<ChannelModel> channels;
    private OnChannelClickListener listener;
    private Context context;
    /**
     * Adapter position of the highlighted row, or -1 when no row is highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Stream ids of live favorites. A row shows the favorite icon when its streamId is in this
     * set, and toggleFavorite updates the set together with FavoriteUtils so rows redraw without a
     * reload.
     */
    private Set<String> favoriteStreamIds = new HashSet<>();

    public ChannelAdapter(Context context, List<ChannelModel> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
        loadFavorites();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);
        holder.name.setText(channel.name);

        // A null or empty logo URL skips Glide; with a URL, the logo drawable shows both while
        // loading and when the load fails.
        if (channel.logoUrl != null && !channel.logoUrl.isEmpty()) {
            Glide.with(context)
                    .load(channel.logoUrl)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .into(holder.logo);
        } else {
            // Set explicitly because a recycled holder may still show the previous row's image, or
            // still wait for its load, which is cleared so it cannot land later.
            Glide.with(context).clear(holder.logo);
            holder.logo.setImageResource(R.drawable.logo);
        }


        // Show favorite icon if needed
        if (favoriteStreamIds.contains(channel.streamId)) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }

        // Highlight selected
        if (position == selectedIndex) {
            holder.itemView.setBackgroundColor(Color.parseColor("#FF9800"));
        } else {
            // The transparent branch is needed because holders are reused and would otherwise keep
            // the orange of an earlier selected row.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }


        holder.itemView.setOnClickListener(v -> {
            int prev = selectedIndex;
            // Tapping the row that is already highlighted skips the redraw but still reaches the
            // listener. Otherwise both rows are rebound, e.g. moving from 2 to 5 rebinds only rows
            // 2 and 5.
            if (prev != position) {
                selectedIndex = position;
                notifyItemChanged(prev);
                notifyItemChanged(selectedIndex);
            }
            listener.onChannelClick(channel);
        });

        holder.itemView.setOnLongClickListener(v -> {
            // The favorite set and FavoriteUtils change before the listener runs and before this
            // row is rebound, so the rebind shows the new icon state. Returning true consumes the
            // press, so no normal click follows it.
            toggleFavorite(channel);
            listener.onChannelLongClick(channel);
            notifyItemChanged(position);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        ImageView favoriteIcon;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.channelLogo);
            name = itemView.findViewById(R.id.channelName);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
        }
    }

    /**
     * Moves the highlight from outside the adapter, redrawing only the old and new rows, and does
     * nothing when the index is unchanged.
     */
    public void setSelectedIndex(int index) {
        int prev = selectedIndex;
        if (index != selectedIndex) {
            selectedIndex = index;
            notifyItemChanged(prev);
            notifyItemChanged(selectedIndex);
        }
    }

    /**
     * Reloads the favorite ids and redraws every row, so favorites changed through FavoriteUtils
     * outside this adapter become visible.
     */
    public void refreshFavorites() {
        loadFavorites();
        notifyDataSetChanged();
    }

    private void loadFavorites() {
        favoriteStreamIds = FavoriteUtils.getFavorites(context, FavoriteUtils.Type.LIVE);
    }

    /**
     * Flips the channel's streamId in both FavoriteUtils and the local set, keeping the two in
     * step so the next bind needs no reload.
     */
    private void toggleFavorite(ChannelModel channel) {
        if (favoriteStreamIds.contains(channel.streamId)) {
            FavoriteUtils.removeFavorite(context, channel.streamId, FavoriteUtils.Type.LIVE);
            favoriteStreamIds.remove(channel.streamId);
        } else {
            FavoriteUtils.addFavorite(context, channel.streamId, FavoriteUtils.Type.LIVE);
            favoriteStreamIds.add(channel.streamId);
        }
    }

}
