/*
 * Binds a list of MovieModel items to item_movie rows in a RecyclerView and loads each poster with
 * Glide, or a default icon when there is no poster. Each bind rewires the row's tap and long-press
 * handlers. Unlocked rows report taps to the OnMovieClickListener. Locked rows are dimmed, show a
 * lock and answer taps with a toast. Both kinds pass long presses to the optional
 * OnMovieLongClickListener, which is set after construction. The adapter keeps the caller's list
 * rather than a copy, so its size and contents are read live.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.ViewHolder> {

    /**
     * Optional callback for long presses. It is called for locked and unlocked movies alike.
     */
    public interface OnMovieLongClickListener {
        void onMovieLongClick(MovieModel movie);
    }

    /**
     * Receives taps on unlocked rows only.
     */
    public interface OnMovieClickListener {
        void onMovieClick(MovieModel movie);
    }

    private final List<MovieModel> movies;
    private final OnMovieClickListener clickListener;
    /**
     * Not final, because it is set after construction. Handlers read it when the press happens, so
     * setting it later also affects rows already on screen.
     */
    private OnMovieLongClickListener longClickListener;

    public MovieAdapter(Context context, List<MovieModel> movies, OnMovieClickListener clickListener) {
        this.movies = movies;
        this.clickListener = clickListener;
    }

    public void setOnMovieLongClickListener(OnMovieLongClickListener listener) {
        this.longClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovieModel movie = movies.get(position);
        holder.name.setText(movie.name != null ? movie.name : "");

        // --- LOGO LOGIC ---
        if (movie.iconUrl != null && !movie.iconUrl.isEmpty()) {
            // Glide loads the image asynchronously into the recycled view, replacing any earlier
            // request made for that view.
            Glide.with(holder.icon.getContext())
                .load(movie.iconUrl)
                .into(holder.icon);
        } else {
            // A load still pending for the row this view showed before must not land here later.
            Glide.with(holder.icon.getContext()).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.default_movie_icon);
        }

        // --- ACCESS CONTROL UI (show lock icon if "isLocked") ---
        if (movie.isLocked) {
            // Views are recycled, so both branches set the lock visibility, the alpha and both
            // listeners. Skipping any of them would leave a row showing the previous movie's lock
            // state or handlers.
            if (holder.lockIcon != null) holder.lockIcon.setVisibility(View.VISIBLE);
            holder.itemView.setAlpha(0.6f);

            holder.itemView.setOnClickListener(v ->
                Toast.makeText(v.getContext(), "Paid content. Access denied.", Toast.LENGTH_SHORT).show()
            );
            holder.itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onMovieLongClick(movie);
                    // Returning true consumes the press. Returning false when no listener is set
                    // lets the system treat the press as unhandled.
                    return true;
                }
                return false;
            });
        } else {
            if (holder.lockIcon != null) holder.lockIcon.setVisibility(View.GONE);
            holder.itemView.setAlpha(1f);

            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onMovieClick(movie);
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onMovieLongClick(movie);
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reads the current size of the caller's list, so code that changes the list must notify
        // the adapter.
        return movies.size();
    }

    /**
     * lockIcon is null when the layout has no such view, which is why the bind code checks it
     * before use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        ImageView lockIcon;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.movieIcon);
            name = itemView.findViewById(R.id.movieName);
            lockIcon = itemView.findViewById(R.id.lockIcon);
        }
    }
}
