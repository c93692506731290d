/*
 * Shows a list of episodes as rows with a title and a season-episode label, and keeps the server
 * host and account credentials used to build a playback address when a row is clicked. The
 * constructor keeps the caller's list itself rather than a copy, so updateData clears and refills
 * that same object and needs a mutable list.
 */
package ltd.gats.gplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private final List<EpisodeModel> episodes;
    private final String host, username, password;

    public EpisodeAdapter(List<EpisodeModel> episodes, String host, String username, String password) {
        this.episodes = episodes;
        this.host = host;
        this.username = username;
        this.password = password;
    }
    
    public void updateData(List<EpisodeModel> newEpisodes) {
        this.episodes.clear();
        this.episodes.addAll(newEpisodes);
        this.notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, duration;
        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.episodeTitle);
            duration = v.findViewById(R.id.episodeDuration);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {
        EpisodeModel ep = episodes.get(pos);
        h.title.setText(ep.title);
        // Built by plain concatenation: season "1" with episodeNum "3" shows "S1E3", and a null
        // value prints as "null".
        h.duration.setText("S" + ep.season + "E" + ep.episodeNum);
        h.itemView.setOnClickListener(v -> {
            // URL de lecture de l'épisode (non utilisée pour l'instant)
            String url = host + "/series/" + username + "/" + password + "/" + ep.id + "." + ep.extension;
        });
    }

    @Override
    public int getItemCount() { return episodes.size(); }
}
