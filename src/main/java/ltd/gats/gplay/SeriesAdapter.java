/*
 * Shows series in a RecyclerView, one row per SeriesModel, with the name, a cover loaded by Glide
 * and a favourite badge. The badge shows when the series id is in the current favourites set.
 * Callers swap the data with updateList and the favourites with setFavorites, and each call
 * redraws every row. Taps and long presses go to the listener given at construction, together with
 * that row's SeriesModel.
 */
package ltd.gats.gplay;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.ViewHolder> {

    private List<SeriesModel> seriesList;
    private final OnSeriesClickListener listener;
    /**
     * Matched against SeriesModel.seriesId in onBindViewHolder; it starts empty, so no badge shows
     * until setFavorites is called.
     */
    private Set<String> favoriteSeriesIds = new HashSet<>();

    public interface OnSeriesClickListener {
        void onSeriesClick(SeriesModel series);

        /**
         * The default does nothing, so implementers only have to supply onSeriesClick.
         */
        default void onSeriesLongClick(SeriesModel series) {
        }
    }

    public SeriesAdapter(List<SeriesModel> seriesList, OnSeriesClickListener listener) {
        // A null list becomes an immutable empty list, so getItemCount and get never meet null.
        this.seriesList = (seriesList != null) ? seriesList : Collections.emptyList();
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateList(List<SeriesModel> newList) {
        // The list is stored by reference, so rows reflect the caller's list as it is when they
        // are next bound.
        this.seriesList = (newList != null) ? newList : Collections.emptyList();
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setFavorites(Set<String> favorites) {
        // Null clears every badge; a non-null set is kept by reference.
        this.favoriteSeriesIds = (favorites != null) ? favorites : new HashSet<>();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        ImageView favoriteIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.seriesCover);
            title = itemView.findViewById(R.id.seriesTitle);
            favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, which is the size of this same
        // list.
        SeriesModel s = seriesList.get(position);
        holder.title.setText(s.name);

        // The logo is shown while the cover loads and stays if coverUrl fails to load.
        Glide.with(holder.itemView.getContext())
                .load(s.coverUrl)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .into(holder.cover);

        // ⭐ Favorite badge (safe if missing in layout)
        if (holder.favoriteIcon != null) {
            boolean isFav = favoriteSeriesIds.contains(s.seriesId);
            holder.favoriteIcon.setVisibility(isFav ? View.VISIBLE : View.GONE);
        }

        // Listeners are set again on every bind because holders are reused for other rows, and
        // each lambda captures this row's model.
        holder.itemView.setOnClickListener(v -> listener.onSeriesClick(s));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onSeriesLongClick(s);
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return (seriesList != null) ? seriesList.size() : 0;
    }
}
