/*
 * Shows the user's downloaded videos in a searchable list, newest first, with status, expiry,
 * playback and deletion for each row. onCreate wires the views, then loadDownloads pulls every
 * item from DownloadManagerHelper, sorts it by downloadedAt and passes it to filterDownloads.
 * filterDownloads narrows the list by title and creates or refreshes the nested DownloadAdapter.
 * Deleting one row (confirmed in the adapter) or all visible rows (confirmed after a long press on
 * the title) goes through deleteDownload, which removes the file and its metadata, and then
 * loadDownloads rebuilds the list. The adapter keeps its own copy of the rows it shows and opens
 * OfflinePlayerActivity for playable, unexpired files.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadsActivity extends AppCompatActivity {
    private static final String TAG = "DownloadsActivity";

    private RecyclerView downloadsRecyclerView;
    private EditText categorySearchBox;
    private DownloadAdapter adapter;

    /**
     * Every download returned by DownloadManagerHelper, sorted newest first; each loadDownloads
     * replaces this list rather than editing it.
     */
    private List<DownloadItem> allDownloads = new ArrayList<>();
    /**
     * The items whose title matches the search box. This same list object is reused by every
     * filter, and the delete-all action works on it.
     */
    private List<DownloadItem> filteredDownloads = new ArrayList<>();
    private long nowSec;
    private TextView downloadsTitle, downloadsLastUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        downloadsRecyclerView = findViewById(R.id.downloadsRecyclerView);
        categorySearchBox = findViewById(R.id.categorySearchBox);
        downloadsTitle = findViewById(R.id.downloadsTitle);
        downloadsLastUpdated = findViewById(R.id.downloadsLastUpdated);

        // Update "last updated"
        nowSec = System.currentTimeMillis() / 1000L;
        String elapsed = getElapsedTimeText(nowSec);
        downloadsLastUpdated.setText("Mis à jour il y a " + elapsed);

        // Back
        ImageView backBtn = findViewById(R.id.backIcon);
        backBtn.setOnClickListener(v -> finish());

        // Load downloads from disk and metadata
        loadDownloads();

        // Re-filters on every text change using the trimmed text, so leading or trailing spaces do
        // not affect matching.
        categorySearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterDownloads(s.toString().trim());
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        // A long press on the title, not a visible button, opens the delete-all confirmation;
        // returning true consumes the press.
        downloadsTitle.setOnLongClickListener(v -> {
            confirmDeleteAll();
            return true;
        });
    }

    /**
     * Re-reads from DownloadManagerHelper and re-applies the current search text, so after a
     * deletion the list shows what the helper now reports under the same filter. The descending
     * sort puts items downloaded at 200 and 100 in the order 200, 100.
     */
    private void loadDownloads() {
        Log.d(TAG, "Loading all downloads (disk+metadata scan)...");
        allDownloads = DownloadManagerHelper.getAllDownloads(this);
        Log.d(TAG, "Total downloads (all sources): " + allDownloads.size());

        Collections.sort(allDownloads, (a, b) -> Long.compare(b.downloadedAt, a.downloadedAt));
        filterDownloads(categorySearchBox.getText().toString().trim());
    }

    /**
     * Matches a case-insensitive substring of the title. A null title counts as empty text, so it
     * appears only for an empty query, and an empty query keeps every item. The adapter is built
     * on the first call, from loadDownloads in onCreate; later calls push the new subset through
     * update.
     */
    private void filterDownloads(String query) {
        filteredDownloads.clear();
        for (DownloadItem d : allDownloads) {
            String t = d.title != null ? d.title : "";
            if (t.toLowerCase().contains(query.toLowerCase())) {
                filteredDownloads.add(d);
            }
        }
        if (adapter == null) {
            // The adapter copies filteredDownloads, so clearing this list later does not change
            // the rows until update is called.
            adapter = new DownloadAdapter(this, filteredDownloads, this::onDeleteDownload);
            downloadsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            downloadsRecyclerView.setAdapter(adapter);
        } else {
            adapter.update(filteredDownloads);
        }
        Log.d(TAG, "Filtered downloads: " + filteredDownloads.size() + " results for '" + query + "'");
    }

    /**
     * Does nothing when no rows are shown. Only the currently filtered items are deleted, so
     * downloads hidden by an active search stay. The list is reloaded once, after the whole loop.
     */
    private void confirmDeleteAll() {
        if (filteredDownloads.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("Supprimer tous les téléchargements ?")
                .setMessage("Voulez-vous supprimer tous les contenus téléchargés ?")
                .setPositiveButton("Supprimer tout", (d, w) -> {
                    for (DownloadItem dl : new ArrayList<>(filteredDownloads)) {
                        deleteDownload(dl);
                    }
                    Toast.makeText(DownloadsActivity.this, "Tous les téléchargements supprimés.", Toast.LENGTH_SHORT).show();
                    loadDownloads();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Uses filePath as the key, falling back to fileName when it is null, for both the file
     * deletion and the metadata removal, so both calls address the same entry. A failed file
     * deletion only shows a toast and the metadata is still removed, so an already-missing file
     * also leaves the list.
     */
    private void deleteDownload(DownloadItem item) {
        Log.d(TAG, "Deleting: " + item.fileName + " (" + item.title + ") - path: " + item.filePath);
        // Try deleting the file (if present)
        boolean deleted = DownloadManagerHelper.deleteDownloadedFile(this, item.filePath != null ? item.filePath : item.fileName);
        if (!deleted) {
            Toast.makeText(this, "Erreur de suppression du fichier (peut-être déjà supprimé).", Toast.LENGTH_SHORT).show();
        }
        // Always remove the metadata, even if the file deletion failed
        DownloadManagerHelper.removeDownload(this, item.filePath != null ? item.filePath : item.fileName);
    }

    /**
     * Ignores prevSec and returns the same phrase on every call, so the label does not depend on
     * when nowSec was taken.
     */
    private String getElapsedTimeText(long prevSec) {
        // For static display, leave as-is
        return "quelques instants";
    }

    /**
     * Lets the content draw behind the system bars and hides the status and navigation bars; a
     * swipe from the edge shows them briefly before they hide again.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // --- ADAPTER ---
    public static class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {
        private Context ctx;
        private List<DownloadItem> downloads;
        private DownloadAdapter.OnDeleteListener deleteListener;

        /**
         * Called with the row's item once the user confirms deletion in that row's dialog, before
         * the adapter removes the row itself.
         */
        public interface OnDeleteListener {
            void onDelete(DownloadItem item);
        }

        /**
         * Copies the given list into its own ArrayList, so the activity's filteredDownloads and
         * the adapter's rows are separate lists; update and row deletions change only this copy.
         */
        public DownloadAdapter(Context ctx, List<DownloadItem> downloads, OnDeleteListener listener) {
            this.ctx = ctx;
            this.downloads = new ArrayList<>(downloads);
            this.deleteListener = listener;
        }

        /**
         * Replaces the rows in place and redraws the whole list; the elements of the passed list
         * are copied in, and the list itself is not kept.
         */
        public void update(List<DownloadItem> newList) {
            downloads.clear();
            downloads.addAll(newList);
            notifyDataSetChanged();
        }

        @Override
        public DownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_download, parent, false);
            return new DownloadAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DownloadAdapter.ViewHolder holder, int position) {
            DownloadItem item = downloads.get(position);
            String title = item.title != null ? item.title : "Contenu téléchargé";
            String type = item.type != null ? item.type : "movie";
            // Missing title and type fall back to defaults, and any type other than movie gets a
            // one-episode prefix. For example, a series of 1536000 bytes shows "1 épisode | 1 Mo".
            // A null filePath leaves the size at 0 and shows "0 o", and a negative size from the
            // helper drops the size text.
            long fileSize = 0;
            if (item.filePath != null) fileSize = DownloadManagerHelper.getDownloadedFileSize(ctx, item.filePath);
            String sizeInfo = fileSize >= 0 ? formatSize(fileSize) : "";

            String details = (type.equals("movie") ? "" : "1 épisode | ") + sizeInfo;
            holder.downloadTitle.setText(title);
            holder.downloadDetails.setText(details);

            // Expiration
            long nowSec = System.currentTimeMillis() / 1000L;
            // Expiry comes from DownloadItem.isExpired against
            // MoviePlayerActivity.SUBSCRIPTION_END_TIMESTAMP; the remaining-time label below
            // instead compares expiresAt with the current time.
            boolean isExpired = item.isExpired(MoviePlayerActivity.SUBSCRIPTION_END_TIMESTAMP);

            // All three status views are hidden first because rows are recycled. Each branch shows
            // only what it needs, so an item with no status, not expired and with expiresAt at 0
            // or less keeps all three hidden.
            holder.downloadExpire.setVisibility(View.GONE);
            holder.iconExpired.setVisibility(View.GONE);
            holder.downloadStatus.setVisibility(View.GONE);

            // Only the first matching branch applies: STATUS_MISSING (file not found), then
            // STATUS_RECOVERED (added automatically), then expiry, then remaining time. A recovered
            // item shows "Récupéré" even when it is expired.
            if (item.status == DownloadItem.STATUS_MISSING) {
                holder.downloadExpire.setText("Manquant");
                holder.downloadExpire.setTextColor(0xFFFF0033);
                holder.downloadExpire.setVisibility(View.VISIBLE);

                holder.downloadStatus.setText("Fichier introuvable");
                holder.downloadStatus.setTextColor(0xFFFF0033);
                holder.downloadStatus.setVisibility(View.VISIBLE);

                holder.iconExpired.setVisibility(View.VISIBLE);

            } else if (item.status == DownloadItem.STATUS_RECOVERED) {
                holder.downloadExpire.setText("Récupéré");
                holder.downloadExpire.setTextColor(0xFF2185D0); // bleu
                holder.downloadExpire.setVisibility(View.VISIBLE);

                holder.downloadStatus.setText("Ajouté automatiquement");
                holder.downloadStatus.setTextColor(0xFF2185D0);
                holder.downloadStatus.setVisibility(View.VISIBLE);

            } else if (isExpired) {
                holder.downloadExpire.setText("Expiré");
                holder.downloadExpire.setTextColor(0xFFF36B4E);
                holder.downloadExpire.setVisibility(View.VISIBLE);

                holder.iconExpired.setVisibility(View.VISIBLE);

                holder.downloadStatus.setText("Non disponible");
                holder.downloadStatus.setTextColor(0xFFEEC75A);
                holder.downloadStatus.setVisibility(View.VISIBLE);

            } else if (item.expiresAt > 0) {
                // An expiresAt 90000 seconds after now gives "Expire dans 1 jour".
                long secLeft = item.expiresAt - nowSec;
                holder.downloadExpire.setText(getRemainingStr(secLeft));
                holder.downloadExpire.setTextColor(0xFFAEDB60);
                holder.downloadExpire.setVisibility(View.VISIBLE);
            }

            // Poster image
            if (item.posterUrl != null && item.posterUrl.trim().length() > 8 && !item.posterUrl.equalsIgnoreCase("null")) {
                // Loads the poster only when the URL is non-null, longer than 8 characters after
                // trimming, and not the literal "null". The else branch also clears an image, or a
                // load still pending, left over from a recycled row.
                Glide.with(ctx)
                        .load(item.posterUrl)
                        .placeholder(R.drawable.poster_placeholder)
                        .error(R.drawable.poster_placeholder)
                        .into(holder.downloadPoster);
            } else {
                Glide.with(ctx).clear(holder.downloadPoster);
                holder.downloadPoster.setImageResource(R.drawable.poster_placeholder);
            }

            // A confirmed delete first calls the listener; in this activity, that deletes the file
            // and metadata and reloads the list through update. The item is then looked up with
            // indexOf, which relies on DownloadItem's equals, in whatever list the adapter holds
            // at that point.
            holder.btnDeleteDownload.setOnClickListener(v -> {
                new AlertDialog.Builder(ctx)
                        .setTitle("Supprimer ce contenu ?")
                        .setMessage("Voulez-vous supprimer ce téléchargement ?")
                        .setPositiveButton("Supprimer", (d, w) -> {
                            if (deleteListener != null) deleteListener.onDelete(item);

                            // When the item is found, only that row is removed with an animation;
                            // otherwise the whole list is redrawn so the display matches the
                            // adapter's data.
                            int idx = downloads.indexOf(item);
                            if (idx >= 0 && idx < downloads.size()) {
                                downloads.remove(idx);
                                notifyItemRemoved(idx);
                                Log.d("DownloadAdapter", "Deleted item at idx=" + idx + " (" + item.fileName + ")");
                            } else {
                                Log.w("DownloadAdapter",
                                      "Attempted to remove invalid item: " +
                                      item.fileName + " (not found in downloads list, size=" + downloads.size() + ")");
                                notifyDataSetChanged();
                            }

                            Toast.makeText(ctx, "Téléchargement supprimé.", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("Annuler", null)
                        .show();
            });

            // ▶️ LECTURE HORS LIGNE
            holder.btnPlayDownload.setOnClickListener(v -> {
                // Playback checks, in order, for a non-empty path, an existing file of non-zero
                // length and an unexpired item, and each failure gets its own message. The player
                // receives the file path, the title (or the file name when the title is null) and
                // the poster URL.
                if (item.filePath != null && !item.filePath.isEmpty()) {
                    File videoFile = new File(item.filePath);
                    if (videoFile.exists() && videoFile.length() != 0) {
                        if (item.isExpired(MoviePlayerActivity.SUBSCRIPTION_END_TIMESTAMP)) {
                            Toast.makeText(ctx, "Ce contenu est expiré.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(ctx, OfflinePlayerActivity.class);
                        intent.putExtra("movie_url", item.filePath);
                        intent.putExtra("movie_name", item.title != null ? item.title : videoFile.getName());
                        intent.putExtra("poster_url", item.posterUrl);
                        intent.putExtra("movie_plot", item.title);
                        ctx.startActivity(intent);
                    } else {
                        Toast.makeText(ctx, "Fichier manquant ou corrompu.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ctx, "Erreur: le chemin du fichier n'est pas défini.", Toast.LENGTH_SHORT).show();
                }
            });

            String debugLog = "Bind DownloadItem: " + item.fileName
                    + " | Path: " + item.filePath
                    + " | Status: " + item.status;
            Log.d(TAG, debugLog);
        }

        @Override
        public int getItemCount() { return downloads.size(); }

        /**
         * Looks up each row's views once, when the row is inflated, so binding a recycled row only
         * sets values.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView downloadPoster;
            TextView downloadTitle, downloadDetails, downloadStatus, downloadExpire;
            ImageButton btnPlayDownload;
            ImageView btnDeleteDownload, iconExpired;

            ViewHolder(View itemView) {
                super(itemView);
                downloadPoster = itemView.findViewById(R.id.downloadPoster);
                btnDeleteDownload = itemView.findViewById(R.id.btnDeleteDownload);
                btnPlayDownload = itemView.findViewById(R.id.btnPlayDownload);
                downloadTitle = itemView.findViewById(R.id.downloadTitle);
                downloadDetails = itemView.findViewById(R.id.downloadDetails);
                downloadStatus = itemView.findViewById(R.id.downloadStatus);
                downloadExpire = itemView.findViewById(R.id.downloadExpire);
                iconExpired = itemView.findViewById(R.id.iconExpired);
            }
        }

        /**
         * Picks the unit from the base-1024 logarithm. For 1536000 bytes the ratio is about 2.05,
         * so exp 2 selects M, and 1536000 / 1048576 ≈ 1.46 prints without decimals as "1 Mo".
         * Values under 1024 print as plain bytes, which also keeps exp at least 1 for the charAt
         * index.
         */
        private static String formatSize(long bytes) {
            if (bytes < 1024) return bytes + " o";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp-1) + "";
            return String.format("%.0f %so", bytes / Math.pow(1024, exp), pre);
        }
        /**
         * Whole days take priority over hours, and both round down: 90000 s shows "Expire dans 1
         * jour", 7200 s shows "Expire dans 2 heures" and 1800 s shows "Expire bientôt"; zero or
         * negative shows "Expiré".
         */
        private static String getRemainingStr(long secondsLeft) {
            if (secondsLeft <= 0) return "Expiré";
            long days = secondsLeft / 86400;
            long hours = (secondsLeft % 86400) / 3600;
            if (days > 0)
                return "Expire dans " + days + " jour" + (days > 1 ? "s" : "");
            if (hours > 0)
                return "Expire dans " + hours + " heure" + (hours > 1 ? "s" : "");
            return "Expire bientôt";
        }
    }

    /**
     * Target of the adapter's delete listener: removes the file and metadata, then reloads so
     * allDownloads reflects the helper's current state.
     */
    private void onDeleteDownload(DownloadItem item) {
        deleteDownload(item);
        loadDownloads();
    }
}
