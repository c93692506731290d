/*
 * Shows one series' details and lets the user choose a season and episode to play. onCreate reads
 * the series and account extras and asks PlaybackHistoryManager for the last-watched season and
 * episode. loadSeriesDetails is called only from that callback, so the last-seen fields are set
 * before any spinner is built. It fetches get_series_info on a worker thread, groups episodes by
 * season into seasonKeys and seasonEpisodeMap, and builds a flat JSON list for the player, then
 * fills the genre, plot, cover and spinners on the UI thread. The play button maps both spinner
 * positions back through those same structures and starts MoviePlayerActivity.
 */
package ltd.gats.gplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailsActivity extends BaseActivity {

    private static final String TAG = "SeriesDetailsActivity";

    private Spinner seasonSpinner, episodeSpinner;
    private ImageView coverImage, backIcon, favIcon;
    private TextView seriesTitle, seriesGenre, seriesPlot;
    private Button playButton;

    private String seriesId, seriesName, username, password, host;
    /**
     * Maps a season key to its episodes in response order; position i in the episode spinner is
     * element i of this list, which the play button and the highlight code rely on.
     */
    private final HashMap<String, List<EpisodeModel>> seasonEpisodeMap = new HashMap<>();
    /**
     * Sorted season keys; position i in the season spinner is seasonKeys.get(i).
     */
    private List<String> seasonKeys = new ArrayList<>();
    /**
     * Every episode of every season as one JSON array, in spinner order; it stays "[]" until a
     * load succeeds.
     */
    private String fullEpisodeListAsJsonString = "[]";

    /**
     * Only read here to forward it to the player.
     */
    private boolean isPaidAccount = false;

    /**
     * Last seen episode info:
     * - lastSeenSeason: e.g. "1"
     * - lastSeenEpisodeNum: e.g. "5"
     */
    private String lastSeenSeason = null;
    /**
     * Both values are compared as exact strings with season keys and episode_num values, so "5"
     * does not match "05".
     */
    private String lastSeenEpisodeNum = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLogger.install(this);

        enableImmersiveMode(); // Hide navbar and status bar
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series_details);

        // Extract intent data
        seriesId = getIntent().getStringExtra("series_id");
        seriesName = getIntent().getStringExtra("series_name");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        host = getIntent().getStringExtra("host");
        isPaidAccount = getIntent().getBooleanExtra("is_paid_account", false);

        // The details load waits for this lookup. A null result just means no season or episode is
        // preselected or highlighted.
        PlaybackHistoryManager.fetchLastSeenEpisodeInfoAsync(this, username, seriesId, new PlaybackHistoryManager.LastSeenEpisodeListener() {
            @Override
            public void onResult(JSONObject lastSeen) {
                if (lastSeen != null) {
                    // A null default leaves the field null when the key is absent, which the null
                    // checks further down treat as no history.
                    lastSeenSeason = lastSeen.optString("season", null);
                    lastSeenEpisodeNum = lastSeen.optString("episode_num", null);
                } else {
                    lastSeenSeason = null;
                    lastSeenEpisodeNum = null;
                }
                Log.d("Series Details lastSeenSeason:", String.valueOf(lastSeenSeason));
                Log.d("Series Details lastSeenEpisodeNum:", String.valueOf(lastSeenEpisodeNum));

                // Continue with loading details on the main thread
                runOnUiThread(() -> {
                    loadSeriesDetails();
                });
            }
        });

        // Used when the extra is missing or blank; every API and stream URL below starts with
        // host.
        if (host == null || host.trim().isEmpty()) host = "https://media.example/player";

        initViews();
    }

    private void enableImmersiveMode() {
        // Hide status bar and nav bar using WindowInsetsController
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Hidden bars reappear briefly when the user swipes from the screen edge, then hide again.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void initViews() {
        backIcon = findViewById(R.id.backIcon);

        favIcon = findViewById(R.id.favIcon);
        coverImage = findViewById(R.id.coverImage);
        seriesTitle = findViewById(R.id.seriesTitle);
        seriesGenre = findViewById(R.id.seriesGenre);
        seriesPlot = findViewById(R.id.seriesPlot);
        seasonSpinner = findViewById(R.id.seasonSpinner);
        episodeSpinner = findViewById(R.id.episodeSpinner);
        playButton = findViewById(R.id.playButton);

        // Set initial title text with series name
        seriesTitle.setText(UiUtils.cleanTitle(seriesName));

        backIcon.setOnClickListener(v -> onBackPressed());

        playButton.setOnClickListener(v -> {
            // A spinner with no adapter or no items reports AdapterView.INVALID_POSITION (-1), so
            // a failed or unfinished load falls through to the toast below.
            int selectedSeasonIndex = seasonSpinner.getSelectedItemPosition();
            int selectedEpisodeIndex = episodeSpinner.getSelectedItemPosition();

            if (selectedSeasonIndex >= 0 && selectedEpisodeIndex >= 0) {
                // Valid because the season labels were built from seasonKeys in the same order.
                String selectedSeasonKey = seasonKeys.get(selectedSeasonIndex);
                List<EpisodeModel> selectedEpisodes = seasonEpisodeMap.get(selectedSeasonKey);

                // Guards against an index outside the current episode list; if the check fails,
                // the tap does nothing.
                if (selectedEpisodes != null && selectedEpisodeIndex < selectedEpisodes.size()) {
                    EpisodeModel selectedEpisode = selectedEpisodes.get(selectedEpisodeIndex);
                    Intent intent = new Intent(SeriesDetailsActivity.this, MoviePlayerActivity.class);

                    intent.putExtra("is_series_episode", true); // Flag to indicate this is a series episode
                    intent.putExtra("movie_url", selectedEpisode.getStreamUrl());
                    intent.putExtra("series_title", UiUtils.cleanTitle(seriesName)); // <-- For series
                    intent.putExtra("episode_title", UiUtils.cleanTitle(selectedEpisode.getTitle())); // <-- For player
                    intent.putExtra("season", selectedEpisode.getSeason());
                    intent.putExtra("episode_num", selectedEpisode.getEpisodeNum());
                    intent.putExtra("movie_plot", seriesPlot.getText().toString());
                    intent.putExtra("username", username);
                    intent.putExtra("episode_series_id", selectedEpisode.getEpisodeSeriesId());
                    intent.putExtra("is_paid_account", isPaidAccount);
                    // The tag holds the cover URL only when a cover was loaded, so otherwise
                    // poster_url is an empty string.
                    intent.putExtra("poster_url", coverImage.getTag() != null ? coverImage.getTag().toString() : "");
                    // Gives the player every episode of the series, in the same season and episode
                    // order as the spinners.
                    intent.putExtra("episode_list_json", fullEpisodeListAsJsonString);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, "Please select an episode", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadSeriesDetails() {
        // Network and JSON work run on a new thread, and every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                // Username and password are URL-encoded for the API call; the log line below
                // leaves them out.
                String url = host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") +
                        "&action=get_series_info&series_id=" + seriesId;
                Log.d("Series Details url:", host + "/player_api.php?action=get_series_info&series_id=" + seriesId);
                String json = HttpUtils.get(url);
                // Any exception in this block ends in the catch and the failure toast. That
                // includes these thrown for an empty body or a missing info or episodes object.
                // The screen then keeps only the title set in initViews.
                if (json == null || json.trim().isEmpty()) throw new Exception("Empty response");

                JSONObject root = new JSONObject(json);
                JSONObject info = root.optJSONObject("info");
                if (info == null) throw new Exception("Missing 'info'");

                // A missing genre or plot shows as "N/A". A missing cover becomes "", which skips
                // image loading and the poster tag.
                String genre = info.optString("genre", "N/A");
                String plot = info.optString("plot", "N/A");
                String cover = info.optString("cover", "");

                JSONObject episodesJson = root.optJSONObject("episodes");
                if (episodesJson == null) throw new Exception("Missing 'episodes'");

                // Cleared before refilling, so both hold only this response's seasons.
                seasonKeys.clear();
                seasonEpisodeMap.clear();

                // Season keys are the names of the episodes object. The sort parses each one as an
                // int, so a key that is not a whole number throws into the catch. Keys "10", "1"
                // and "2" end up as "1", "2", "10".
                JSONArray seasonNames = episodesJson.names();
                if (seasonNames != null) {
                    for (int i = 0; i < seasonNames.length(); i++) {
                        seasonKeys.add(seasonNames.getString(i));
                    }
                }
                // Keys are sorted as numbers, so "2" comes before "10". The spinner indices and
                // the player list both follow this order.
                Collections.sort(seasonKeys, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));

                for (String seasonKey : seasonKeys) {
                    // Throws into the catch if a season's value is not an array.
                    JSONArray seasonArray = episodesJson.getJSONArray(seasonKey);
                    List<EpisodeModel> episodes = new ArrayList<>();

                    for (int i = 0; i < seasonArray.length(); i++) {
                        JSONObject ep = seasonArray.getJSONObject(i);

                        // An episode without stream_id uses its id as the stream id.
                        String streamId = ep.has("stream_id")
                                ? ep.optString("stream_id") : ep.optString("id");
                        // ".MKV" becomes "mkv", and a missing value gives "mp4". With host "h",
                        // user "u", password "p" and stream id "42", the URL is
                        // h/series/u/p/42.mkv.
                        String ext = ep.optString("container_extension", "mp4").replace(".", "").toLowerCase(Locale.US);
                        String streamUrl = host + "/series/" + username + "/" + password + "/" + streamId + "." + ext;

                        // Strips every space anywhere in the URL, including any in the host or
                        // credentials.
                        streamUrl = streamUrl.replace(" ", "");

                        // Stores the raw container_extension, not the cleaned ext used to build
                        // the URL.
                        episodes.add(new EpisodeModel(
                                ep.optString("title"),
                                ep.optString("info", "{}"),
                                ep.optString("id", ""),
                                seasonKey,
                                ep.optString("episode_num", ""),
                                ep.optString("container_extension", ""),
                                streamUrl,
                                seriesId  // Pass the series ID from the intent
                        ));

                        Log.d("Series Details:", streamId + "." + ext);
                    }
                    seasonEpisodeMap.put(seasonKey, episodes);
                }

                // Build an array of episode objects for the player
                JSONArray allEpisodesDetails = new JSONArray();

                // Walks seasonKeys rather than the HashMap, whose iteration order is unspecified,
                // so the JSON follows the sorted season order.
                for (String seasonKey : seasonKeys) {
                    List<EpisodeModel> episodes = seasonEpisodeMap.get(seasonKey);
                    if (episodes != null) {
                        for (EpisodeModel episode : episodes) {
                            JSONObject episodeDetail = new JSONObject();
                            episodeDetail.put("stream_url", episode.getStreamUrl());
                            episodeDetail.put("series_title", UiUtils.cleanTitle(seriesName));
                            episodeDetail.put("episode_title", UiUtils.cleanTitle(episode.getTitle()));
                            episodeDetail.put("season", episode.getSeason());
                            episodeDetail.put("episode_num", episode.getEpisodeNum());
                            episodeDetail.put("episode_series_id", episode.getEpisodeSeriesId());
                            // Every entry gets the series-level cover and plot, not values from
                            // the episode itself.
                            episodeDetail.put("poster_url", cover);
                            episodeDetail.put("episode_plot", plot);
                            allEpisodesDetails.put(episodeDetail);
                        }
                    }
                }
                // Assigned only once the whole array is built, so an exception part-way leaves the
                // earlier value.
                fullEpisodeListAsJsonString = allEpisodesDetails.toString();

                runOnUiThread(() -> {
                    seriesGenre.setText(genre);
                    seriesPlot.setText(plot);

                    // The tag is set only when a cover exists. It is the source for poster_url.
                    if (!cover.isEmpty()) {
                        // Picasso loads the image asynchronously; the tag is set at once, whether
                        // or not the load succeeds.
                        Picasso.get().load(cover).into(coverImage);
                        coverImage.setTag(cover);
                    }

                    TranslationManager tm = TranslationManager.getInstance(this);

                    List<String> seasonLabels = new ArrayList<>();
                    // Each label is the translated season word, a space and the key, so key "2"
                    // gives the word followed by " 2".
                    String seasonWord = tm.t("season");
                    for (String seasonNum : seasonKeys) {
                        seasonLabels.add(seasonWord + " " + seasonNum);
                    }

                    ArrayAdapter<String> seasonAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, R.id.spinnerItem, seasonLabels);
                    seasonAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    seasonSpinner.setAdapter(seasonAdapter);

                    // Select last seen season if available
                    int seasonSel = -1;
                    // seasonSel stays -1 when there is no history or no key matches, and the
                    // spinner keeps its default item.
                    if (lastSeenSeason != null && !lastSeenSeason.isEmpty()) {
                        for (int i = 0; i < seasonKeys.size(); i++) {
                            if (seasonKeys.get(i).equals(lastSeenSeason)) {
                                seasonSel = i;
                                break;
                            }
                        }
                    }
                    // The selection is set before the listener below is attached. The episode
                    // spinner is filled only by that listener, so it stays empty until a season
                    // selection is reported.
                    if (seasonSel >= 0) seasonSpinner.setSelection(seasonSel);

                    // Set up spinner to update episodes and highlight last seen
                    seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes seasonKeys because the labels came from it in the
                            // same order.
                            String seasonKey = seasonKeys.get(position);
                            List<EpisodeModel> episodes = seasonEpisodeMap.get(seasonKey);
                            if (episodes != null) {
                                List<String> episodeTitles = new ArrayList<>();
                                for (EpisodeModel e : episodes) {
                                    String rawTitle = e.getTitle();
                                    String cleanEpisodeTitle = UiUtils.cleanTitle(rawTitle);

                                    // Episode num "3" and title "Pilot" give "E3: Pilot". Anything
                                    // over 60 characters is cut to 58 characters plus the
                                    // ellipsis, 59 in total.
                                    String formattedTitle = "E" + e.getEpisodeNum() + ": " + cleanEpisodeTitle;
                                    if (formattedTitle.length() > 60) {
                                        formattedTitle = formattedTitle.substring(0, 58) + "…";
                                    }
                                    episodeTitles.add(formattedTitle);
                                }
                                // Subclassed so both the collapsed row and the dropdown rows can
                                // be coloured per episode, reading the captured episodes list by
                                // position.
                                ArrayAdapter<String> episodeAdapter = new ArrayAdapter<String>(
                                        SeriesDetailsActivity.this, R.layout.spinner_item, R.id.spinnerItem, episodeTitles) {
                                    @Override
                                    public View getView(int pos, View convertView, ViewGroup parent) {
                                        View v = super.getView(pos, convertView, parent);
                                        TextView tv = v.findViewById(R.id.spinnerItem);
                                        // pos lines up with episodes because episodeTitles was
                                        // built from it in order.
                                        String epNum = episodes.get(pos).getEpisodeNum();
                                        // Highlight last-seen ONLY in collapsed view & when it's the selected row
                                        if (lastSeenSeason != null && lastSeenEpisodeNum != null &&
                                                seasonKey.equals(lastSeenSeason) && epNum.equals(lastSeenEpisodeNum) &&
                                                episodeSpinner.getSelectedItemPosition() == pos) {
                                            tv.setTextColor(0xFF3DBA3D); // highlight (green)
                                            tv.setTypeface(null, android.graphics.Typeface.BOLD);
                                        } else {
                                            // The reset is needed because row views are reused,
                                            // and a reused view would otherwise keep an earlier
                                            // highlight.
                                            tv.setTextColor(0xFFffffff);
                                            tv.setTypeface(null, android.graphics.Typeface.NORMAL);
                                        }
                                        return v;
                                    }

                                    @Override
                                    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
                                        View v = super.getDropDownView(pos, convertView, parent);
                                        TextView tv = v.findViewById(R.id.spinnerItem);
                                        String epNum = episodes.get(pos).getEpisodeNum();
                                        // Highlight last seen episode in dropdown if in correct season
                                        if (lastSeenSeason != null && lastSeenEpisodeNum != null &&
                                                seasonKey.equals(lastSeenSeason) && epNum.equals(lastSeenEpisodeNum)) {
                                            // Unlike the collapsed view, the dropdown marks the
                                            // last-seen episode whatever row is selected.
                                            tv.setTextColor(0xFF3DBA3D); // highlight (green)
                                            tv.setTypeface(null, android.graphics.Typeface.BOLD);
                                        } else {
                                            tv.setTextColor(0xFFffffff);
                                            tv.setTypeface(null, android.graphics.Typeface.NORMAL);
                                        }
                                        return v;
                                    }
                                };
                                episodeAdapter.setDropDownViewResource(R.layout.spinner_item);
                                episodeSpinner.setAdapter(episodeAdapter);

                                // Select last seen episode if in same season
                                int epIndex = -1;
                                // Preselection only happens in the last-seen season; the episode
                                // spinner is left at its default position in any other season or
                                // when no number matches.
                                if (lastSeenSeason != null && lastSeenEpisodeNum != null && seasonKey.equals(lastSeenSeason)) {
                                    for (int i = 0; i < episodes.size(); i++) {
                                        if (lastSeenEpisodeNum.equals(episodes.get(i).getEpisodeNum())) {
                                            epIndex = i;
                                            break;
                                        }
                                    }
                                    // Set the episode spinner selection if found
                                    if (epIndex >= 0) episodeSpinner.setSelection(epIndex);
                                }
                            }
                        }
                        @Override public void onNothingSelected(AdapterView<?> parent) {}
                    });
                });
            } catch (Exception e) {
                // The spinners stay without adapters, so a later play tap shows the select prompt.
                Log.e(TAG, "Error loading series details", e);
                runOnUiThread(() ->
                        Toast.makeText(this, "Failed to load series info", Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
