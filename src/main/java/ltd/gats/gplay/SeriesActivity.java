/*
 * Shows an IPTV series catalogue as a category list beside a grid of series, with text search,
 * A–Z/Z–A sorting, favorites and a watch-history category. onCreate wires the views, waits for the
 * playback-history sync, then calls fetchCategoriesAndSeries. That method loads the static
 * category lists, then fetches server categories and series on a worker thread and publishes them
 * into the shared lists on the UI thread. filterSeries is where the visible grid is rebuilt: it
 * reads allSeries, selectedCategoryId and the search text. Favorites live in favoriteSeriesIds,
 * which is stored in shared preferences, posted to a remote endpoint and replaced from it on each
 * cloud sync.
 */
package ltd.gats.gplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesActivity extends BaseActivity {

    /**
     * The category list and series grid; seriesRecycler gets a grid layout whose column count
     * comes from getSpanCount.
     */
    private RecyclerView categoryRecycler, seriesRecycler;
    private EditText categorySearchBox, seriesSearchBox;
    private TextView selectedCategoryTitle;
    private ImageView backIcon;
    private ImageView sortButton;
    private TranslationManager tm;
    private CategoryAdapter categoryAdapter;
    private SeriesAdapter seriesAdapter;

    /**
     * Series names that mark the account as paid; isPaidMarkerName compares a trimmed title
     * against each one, ignoring case.
     */
    private static final String[] PAID_MARKER_SERIES_NAMES =
            {"Paid", "PaidUser", "PaidSubscriber", "PaidAccount"};
    private boolean isPaidAccount = false;

    private String username, password, host;

    /**
     * Series lists for the fixed categories, keyed by their index in STATIC_CATEGORY_KEYS; they
     * are appended to allSeries, so they also count toward ALL.
     */
    private Map<Integer, List<SeriesModel>> staticCatSeries = new LinkedHashMap<>();
    /**
     * The same list instance is handed to CategoryAdapter, so it is cleared and refilled in place
     * rather than reassigned.
     */
    private ArrayList<CategoryModel> categories = new ArrayList<>();
    private ArrayList<SeriesModel> allSeries = new ArrayList<>();
    /**
     * Rebuilt by filterSeries from allSeries; it is the list SeriesAdapter shows.
     */
    private ArrayList<SeriesModel> filteredSeries = new ArrayList<>();

    private boolean sortAscending = true;
    /**
     * Either one of the pseudo ids ALL, FAVORITES, HISTORY, a STATIC_n id for a fixed category, or
     * a server category_id.
     */
    private String selectedCategoryId = "ALL";

    private static final String PREFS_NAME = "GPlayPrefs";
    private static final String FAVORITES_KEY = "favorites_series";
    private static final String FAVORITE_API_URL = "https://favorites.example/appData/favorites.php";

    /**
     * Favorites hold series ids; the cloud copy stores the same ids in its stream_url field, so a
     * save followed by a sync round-trips.
     */
    private Set<String> favoriteSeriesIds = new HashSet<>();
    private static final String DEFAULT_ADULTS_PASSWORD = "1234567890";

    private boolean adultsUnlocked = false;
    private String adultsCategoryId = null;
    private String adultsPassword = DEFAULT_ADULTS_PASSWORD;

    /**
     * Every series id found in playback history, including ids not present in allSeries;
     * filterSeries and updateCategoryCounts test against this set.
     */
    private final Set<String> historySeriesIds = new HashSet<>();
    /**
     * Only the history entries that matched a loaded series; rebuilt with historySeriesIds under
     * seriesLock.
     */
    private final ArrayList<SeriesModel> historySeries = new ArrayList<>();
    private final Object seriesLock = new Object();

    private static final int REQUEST_CODE_SERIES_PLAYER = 201;

    /**
     * Label keys for the fixed categories; category i here becomes id STATIC_i and matches series
     * whose staticCategoryIndexes contain i.
     */
    private static final String[] STATIC_CATEGORY_KEYS = {
            "series_new_releases", "series_top_10", "series_nollywood", "series_kids", "series_for_her", "series_for_him"
    };

    // ========= DATA HOLDER CLASSES =========
    private static class LastSeenEpisodeInfo {
        String season, episodeNum;
        /**
         * Holds a season and an episode number, both as strings.
         */
        LastSeenEpisodeInfo(String s, String e) { this.season = s; this.episodeNum = e; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs crash logging and hides the system bars before the layout is inflated.
        CrashLogger.install(this);
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        // Make views focusable for TV remote navigation
        if (UiUtils.isTV(this)) {
            UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);
        }

        tm = TranslationManager.getInstance(this);

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        host     = getIntent().getStringExtra("host");
        // When no host extra was passed, the default portal address is used for every API call
        // below.
        if (host == null) host = "https://iptv.example/portal";

        // Favorites are read before any series are built, so the favorite flags set in
        // fetchCategoriesAndSeries already reflect local storage.
        loadFavorites();

        categorySearchBox = findViewById(R.id.categorySearchBox);
        seriesSearchBox   = findViewById(R.id.channelSearchBox);
        categoryRecycler  = findViewById(R.id.categoryRecyclerView);
        seriesRecycler    = findViewById(R.id.channelRecyclerView);
        selectedCategoryTitle = findViewById(R.id.selectedCategoryTitle);
        sortButton        = findViewById(R.id.sortButton);
        backIcon          = findViewById(R.id.backIcon);

        backIcon.setOnClickListener(v -> onBackPressed());

        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        seriesRecycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));

        // The adapter reads the categories list by reference; it stays empty until
        // fetchCategoriesAndSeries fills it.
        categoryAdapter = new CategoryAdapter(categories, this::onCategorySelected, adultsCategoryId, adultsUnlocked);
        categoryRecycler.setAdapter(categoryAdapter);

        // Click opens details, long click toggles favorite
        seriesAdapter = new SeriesAdapter(filteredSeries, new SeriesAdapter.OnSeriesClickListener() {
            @Override
            public void onSeriesClick(SeriesModel series) {
                openSeriesDetails(series);
            }

            @Override
            public void onSeriesLongClick(SeriesModel series) {
                // After a toggle the counts and favorite flags are recomputed; only the FAVORITES
                // view is refiltered, so an unfavorited series drops out of it at once.
                toggleFavorite(series);
                updateCategoryCounts();
                categoryAdapter.notifyDataSetChanged();
                if ("FAVORITES".equals(selectedCategoryId)) {
                    filterSeries(seriesSearchBox.getText().toString());
                }
            }
        });

        seriesRecycler.setAdapter(seriesAdapter);

        categorySearchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // filtered returns a new adapter that replaces the field, so later
                // notifyDataSetChanged calls reach this filtered adapter.
                categoryAdapter = categoryAdapter.filtered(categories, s.toString());
                categoryRecycler.setAdapter(categoryAdapter);
            }
        });

        seriesSearchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { filterSeries(s.toString()); }
        });

        sortButton.setOnClickListener(this::showSortMenu);

        // Categories and series are loaded only after playback history has been synced from the
        // server, so the first history count uses fresh data.
        PlaybackHistoryManager.syncFromServerAsync(this, username, (ok) -> {
            fetchCategoriesAndSeries();
        });
    }

    // ========= Favorites =========
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        favoriteSeriesIds.clear();
        // The stored set is copied into the field, because the set returned by getStringSet must
        // not be modified in place.
        favoriteSeriesIds.addAll(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
    }

    private void saveFavoritesLocally() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply writes asynchronously; the in-memory set stays the source of truth for the UI.
        prefs.edit().putStringSet(FAVORITES_KEY, favoriteSeriesIds).apply();
    }

    /**
     * Flips the series id in favoriteSeriesIds, then updates the model flag, local storage, the
     * adapter and the cloud copy, in that order.
     */
    private void toggleFavorite(SeriesModel series) {
        boolean toAdd;
        if (favoriteSeriesIds.contains(series.seriesId)) {
            favoriteSeriesIds.remove(series.seriesId);
            toAdd = false;
        } else {
            favoriteSeriesIds.add(series.seriesId);
            toAdd = true;
        }
        series.favorite = toAdd;
        saveFavoritesLocally();
        seriesAdapter.setFavorites(favoriteSeriesIds);
        // The series id is sent as stream_url; syncFavoritesFromCloud reads ids back from that
        // same field.
        saveFavoriteToCloud(series.seriesId, series.name, toAdd);

        Toast.makeText(this,
                tm.t(toAdd ? "added_to_favorites" : "removed_from_favorites"),
                Toast.LENGTH_SHORT).show();
    }
    /**
     * Posts a form-encoded save or delete on a background thread; only the HTTP status is logged,
     * and any failure is logged without touching local state.
     */
    private void saveFavoriteToCloud(String streamUrl, String title, boolean toAdd) {
        new Thread(() -> {
            try {
                String action = toAdd ? "save" : "delete";
                String postData = "action=" + action +
                        "&username=" + URLEncoder.encode(username, "UTF-8") +
                        "&stream_type=series" +
                        "&stream_url=" + streamUrl +
                        "&stream_title=" + URLEncoder.encode(title, "UTF-8");

                URL url = new URL(FAVORITE_API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes());

                // Reading the response code is what completes the request here; its value is only
                // logged.
                int code = conn.getResponseCode();
                Log.d("saveFavoriteToCloud", "Response: " + code);
            } catch (Exception e) {
                Log.e("saveFavoriteToCloud", "Error syncing favorite", e);
            }
        }).start();
    }
    /**
     * Replaces local favorites with the server list only when the response has success true and a
     * data array; on any other reply or error the local set is kept. An empty data array clears
     * all favorites.
     */
    private void syncFavoritesFromCloud(Runnable onDone) {
        new Thread(() -> {
            try {
                String urlStr = FAVORITE_API_URL + "?action=get&username=" + URLEncoder.encode(username, "UTF-8") + "&stream_type=series";
                String response = HttpUtils.get(urlStr);
                if (response != null && !response.trim().isEmpty()) {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success", false)) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null) {
                            Set<String> cloudIds = new HashSet<>();
                            for (int i = 0; i < data.length(); i++) {
                                String streamUrl = data.getJSONObject(i).optString("stream_url");
                                if (streamUrl != null && !streamUrl.isEmpty()) {
                                    cloudIds.add(streamUrl);
                                }
                            }
                            // Replaced on the UI thread, which reads and changes the set.
                            runOnUiThread(() -> {
                                favoriteSeriesIds.clear();
                                favoriteSeriesIds.addAll(cloudIds);
                                saveFavoritesLocally();
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("syncFavoritesFromCloud", "Error fetching cloud favorites", e);
            }
            // Runs whether or not the fetch succeeded, so callers always continue their refresh.
            runOnUiThread(() -> {
                if (onDone != null) onDone.run();
            });
        }).start();
    }

    // ========= NAV & FILTERS =========
    private void onCategorySelected(CategoryModel category) {
        selectedCategoryId = category.categoryId;
        // Kept so onActivityResult can re-select the same category after a refresh.
        this.lastSelectedCategory = category; // Track for refresh after an activity result

        selectedCategoryTitle.setText(tm.t("live_category_label") + ": " + category.categoryName);
        if ("HISTORY".equals(selectedCategoryId)) {
            loadSeriesHistory(allSeries);
        }
        filterSeries(seriesSearchBox.getText().toString());
    }

    /**
     * Rebuilds filteredSeries from allSeries: a series is kept when it matches the active category
     * and its name contains the query, ignoring case; an empty query matches every name.
     */
    private void filterSeries(String query) {
        filteredSeries.clear();
        String qLower = query.toLowerCase();

        for (SeriesModel s : allSeries) {
            // Category check (all main cats)
            boolean matchesCategory = selectedCategoryId.equals("ALL") ||
                    (selectedCategoryId.equals("FAVORITES") && favoriteSeriesIds.contains(s.seriesId)) ||
                    (selectedCategoryId.equals("HISTORY") && historySeriesIds.contains(s.seriesId)) ||
                    s.categoryId.equals(selectedCategoryId);

            // Check static categories
            if (!matchesCategory && selectedCategoryId.startsWith("STATIC_")) {
                int staticIdx = -1;
                try {
                    // For example STATIC_3 becomes 3, and the series matches when its
                    // staticCategoryIndexes contain 3; a part that does not parse leaves the
                    // series unmatched.
                    staticIdx = Integer.parseInt(selectedCategoryId.replace("STATIC_", ""));
                    matchesCategory = s.staticCategoryIndexes != null && s.staticCategoryIndexes.contains(staticIdx);
                } catch (Exception ignored) {}
            }

            boolean matchesQuery = s.name.toLowerCase().contains(qLower);
            if (matchesCategory && matchesQuery) {
                filteredSeries.add(s);
            }
        }
        sortSeries();
        // The filtered list is sorted before it is handed to the adapter, so sorting order holds
        // after every search or category change.
        seriesAdapter.updateList(filteredSeries);
    }

    private void sortSeries() {
        // Compares names ignoring case; sortAscending chooses A–Z or Z–A.
        Collections.sort(filteredSeries, (a, b) -> sortAscending
                ? a.name.compareToIgnoreCase(b.name)
                : b.name.compareToIgnoreCase(a.name));
    }

    private void showSortMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 1, 0, tm.t("sort_az"));
        popup.getMenu().add(0, 2, 1, tm.t("sort_za"));
        popup.setOnMenuItemClickListener(item -> {
            // Item id 1 is A–Z and id 2 is Z–A; the list is refiltered so the new order shows at
            // once.
            sortAscending = item.getItemId() == 1;
            filterSeries(seriesSearchBox.getText().toString());
            return true;
        });
        popup.show();
    }

    /**
     * Loads the static lists first; in their callback a worker thread fetches server categories
     * and all series, and the results are published on the UI thread. A null static map is treated
     * as empty.
     */
    private void fetchCategoriesAndSeries() {
        StaticCategoryManagerSeries.load(this, host, username, password, (staticMap, err) -> {
            staticCatSeries = staticMap != null ? staticMap : new LinkedHashMap<>();

            new Thread(() -> {
                try {
                    String url = host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                            "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_series_categories";
                    JSONArray arr = new JSONArray(HttpUtils.get(url));
                    ArrayList<CategoryModel> loadedCategories = new ArrayList<>();

                    // The three pseudo categories come first, so index 0 is ALL, which is selected
                    // once loading finishes.
                    loadedCategories.add(new CategoryModel("ALL", tm.t("series_all"), 0));
                    loadedCategories.add(new CategoryModel("FAVORITES", tm.t("series_favorites"), 0));
                    loadedCategories.add(new CategoryModel("HISTORY", tm.t("series_history"), 0));

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String catId = obj.getString("category_id");
                        String catName = obj.getString("category_name");
                        // Any category whose name contains adult, ignoring case, is recorded; when
                        // several match, the last one wins.
                        if (catName.toLowerCase().contains("adult")) adultsCategoryId = catId;
                        loadedCategories.add(new CategoryModel(catId, catName, 0));
                    }
                    for (int i = 0; i < STATIC_CATEGORY_KEYS.length; i++) {
                        loadedCategories.add(new CategoryModel("STATIC_" + i, tm.t(STATIC_CATEGORY_KEYS[i]), 0));
                    }

                    // Fetch ALL series
                    String seriesUrl = host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                            "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_series";
                    JSONArray sArr = new JSONArray(HttpUtils.get(seriesUrl));
                    ArrayList<SeriesModel> loadedSeries = new ArrayList<>();

                    // Reset before the scan; set to true when any series title equals a paid
                    // marker.
                    isPaidAccount = false;
                    for (int i = 0; i < sArr.length(); i++) {
                        JSONObject sObj = sArr.getJSONObject(i);
                        SeriesModel seriesModel = new SeriesModel(
                                UiUtils.cleanTitle(sObj.getString("name")),
                                sObj.getString("series_id"),
                                sObj.optString("cover", ""),
                                sObj.optString("plot", ""),
                                sObj.optString("rating", ""),
                                sObj.optString("category_id", ""),
                                sObj.optString("genre", ""),
                                sObj.optBoolean("adult", false),
                                favoriteSeriesIds.contains(sObj.getString("series_id")),
                                sObj.optString("stream_icon", "")
                                );
                        loadedSeries.add(seriesModel);
                        if (!isPaidAccount && isPaidMarkerName(UiUtils.cleanTitle(sObj.getString("name")))) {
                            isPaidAccount = true;
                        }

                    }
                    // Add static category series
                    for (List<SeriesModel> staticList : staticCatSeries.values()) {
                        loadedSeries.addAll(staticList);
                    }

                    // The shared lists are swapped only on the UI thread; favorites are then
                    // synced from the cloud before history, counts and the first category are
                    // applied.
                    runOnUiThread(() -> {
                        // The lists the adapters read change on the UI thread only.
                        categories.clear();
                        categories.addAll(loadedCategories);
                        allSeries.clear();
                        allSeries.addAll(loadedSeries);
                        syncFavoritesFromCloud(() -> {
                            loadSeriesHistory(allSeries);
                            updateCategoryCounts();
                            categoryAdapter.notifyDataSetChanged();
                            seriesAdapter.setFavorites(favoriteSeriesIds);
                            onCategorySelected(categories.get(0));
                        });
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any parse or network failure a toast is shown and the existing lists stay
                    // unchanged.
                    runOnUiThread(() -> Toast.makeText(this, tm.t("failed_to_load_channels"), Toast.LENGTH_LONG).show());
                }
            }).start();
        });
    }
    /**
     * Returns false for null; otherwise true only when the trimmed name equals a marker ignoring
     * case.
     */
    private static boolean isPaidMarkerName(String name) {
        if (name == null) return false;
        for (String marker : PAID_MARKER_SERIES_NAMES) {
            if (name.trim().equalsIgnoreCase(marker)) return true;
        }
        return false;
    }
    /**
     * After the server history sync completes, rebuilds history and counts and refreshes both
     * adapters; the grid is refiltered only while HISTORY is shown.
     */
    private void refreshHistoryFromCloudAndReload() {
        PlaybackHistoryManager.syncFromServerAsync(this, username, (ok) -> {
            loadSeriesHistory(allSeries);
            updateCategoryCounts();
            if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
            if (seriesAdapter != null) seriesAdapter.notifyDataSetChanged();
            if ("HISTORY".equals(selectedCategoryId)) {
                filterSeries(seriesSearchBox != null ? seriesSearchBox.getText().toString() : "");
            }
        });
    }

    /**
     * Rebuilds the history sets from the PlaybackHistory preferences: each position_<url> key with
     * a positive position and type series yields a series id. The sets are cleared first, so each
     * call starts from scratch.
     */
    private void loadSeriesHistory(List<SeriesModel> masterList) {
        synchronized (seriesLock) {
            historySeriesIds.clear();
            historySeries.clear();
            SharedPreferences prefs = getSharedPreferences("PlaybackHistory", MODE_PRIVATE);

            Set<String> foundSeriesIds = new HashSet<>();

            for (String key : prefs.getAll().keySet()) {
                if (!key.startsWith("position_")) continue;
                String urlKey = key.substring("position_".length());
                long pos = prefs.getLong(key, 0L);
                // Entries without a stored type count as movie and are skipped.
                String type = prefs.getString("type_" + urlKey, "movie");
                if (pos <= 0L) continue;

                if ("series".equals(type)) {

                    // The series id stored beside the episode is preferred over parsing the URL.
                    String episodeSeriesIdFromPrefs = prefs.getString("episode_seriesid_" + urlKey, null);
                    if (episodeSeriesIdFromPrefs != null && !episodeSeriesIdFromPrefs.isEmpty()) {
                        foundSeriesIds.add(episodeSeriesIdFromPrefs);
                        Log.d("SeriesHistory", "Found episode_seriesid: " + episodeSeriesIdFromPrefs + " for url: " + urlKey);
                    } else {
                        // Fallback for legacy format
                        String[] parts = urlKey.split("/");
                        // This pattern assumes the seriesId is in position 7
                        if (parts.length >= 8) {
                            String possibleStreamIdPart = parts[7];
                            int dot = possibleStreamIdPart.indexOf('.');
                            if (dot > 0) {
                                String possibleSeriesId = possibleStreamIdPart.substring(0, dot);
                                foundSeriesIds.add(possibleSeriesId);
                                Log.d("SeriesHistory", "Legacy fallback: Added possibleSeriesId: " + possibleSeriesId);
                            }
                        } else {
                            Log.w("SeriesHistory", "Unexpected episode URL format: " + urlKey);
                        }
                    }
                }
            }

            // Match found series IDs to master list
            for (SeriesModel series : masterList) {
                Log.d("SeriesHistory", "Available Series: " + series.seriesId + " " + series.name);
                if (foundSeriesIds.contains(series.seriesId)) {
                    historySeries.add(series);
                }
            }
            // All found ids are kept, even those not matched above, so HISTORY counts and
            // filtering use the full set.
            historySeriesIds.addAll(foundSeriesIds);
            Log.d("SeriesHistory", "History count: " + historySeries.size());
            updateCategoryCounts();
        }
    }

    /**
     * Recounts every category with the same match rules as filterSeries, so the two must change
     * together; this costs categories times series comparisons. It also resets each series
     * favorite flag from favoriteSeriesIds.
     */
    private void updateCategoryCounts() {
        for (CategoryModel category : categories) {
            int count = 0;
            for (SeriesModel s : allSeries) {
                boolean matchesCategory = category.categoryId.equals("ALL") ||
                        (category.categoryId.equals("FAVORITES") && favoriteSeriesIds.contains(s.seriesId)) ||
                        (category.categoryId.equals("HISTORY") && historySeriesIds.contains(s.seriesId)) ||
                        s.categoryId.equals(category.categoryId);

                // Static categories
                if (!matchesCategory && category.categoryId.startsWith("STATIC_")) {
                    int staticIdx = -1;
                    try {
                        staticIdx = Integer.parseInt(category.categoryId.replace("STATIC_", ""));
                        matchesCategory = s.staticCategoryIndexes != null && s.staticCategoryIndexes.contains(staticIdx);
                    } catch (Exception ignored) {}
                }
                if (matchesCategory) count++;
            }
            category.streamCount = count;
        }
        // Also update item favorite state
        for (SeriesModel s : allSeries) {
            s.favorite = favoriteSeriesIds.contains(s.seriesId);
        }
    }

    /**
     * Opens the details screen with the series id, name, the login credentials and the
     * paid-account flag found while loading.
     */
    private void openSeriesDetails(SeriesModel series) {
        Intent intent = new Intent(this, SeriesDetailsActivity.class);
        intent.putExtra("series_id", series.seriesId);
        intent.putExtra("series_name", series.name);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("host", host);
        intent.putExtra("is_paid_account", isPaidAccount);
        startActivity(intent);
    }

    /**
     * Columns of about 140 dp each, at least two; a 1080 px screen at density 2.625 is about 411
     * dp, giving 2, while 1920 px at density 1 gives 13.
     */
    private int getSpanCount() {
        float dpWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        return Math.max((int) (dpWidth / 140), 2);
    }

    /**
     * Lets content draw behind the system bars and hides them; a swipe shows them briefly.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return for the player request code triggers a reload of favorites from
        // storage and then from the cloud, followed by history and counts.
        if (requestCode == REQUEST_CODE_SERIES_PLAYER && resultCode == RESULT_OK) {
            loadFavorites();
            syncFavoritesFromCloud(() -> {
                loadSeriesHistory(allSeries);
                updateCategoryCounts();
                if (lastSelectedCategory != null) {
                    // Re-selecting refreshes the title and refilters; without a remembered
                    // category the grid is refiltered and both adapters are notified directly.
                    onCategorySelected(lastSelectedCategory);
                } else {
                    filterSeries(seriesSearchBox != null ? seriesSearchBox.getText().toString() : "");
                    if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
                    if (seriesAdapter != null) seriesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The category last passed to onCategorySelected; null until the first selection.
     */
    private CategoryModel lastSelectedCategory = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a server sync whose callback refreshes again; the steps below refresh at once
        // from local history so the screen does not wait for the network.
        refreshHistoryFromCloudAndReload();

        // Before the first load finishes, allSeries is empty, so every count is zero.
        loadSeriesHistory(allSeries);
        updateCategoryCounts();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (seriesAdapter != null) seriesAdapter.notifyDataSetChanged();
        if ("HISTORY".equals(selectedCategoryId)) { // if user is on Series History tab, refresh UI
            filterSeries(seriesSearchBox != null ? seriesSearchBox.getText().toString() : "");
        }
    }
}
