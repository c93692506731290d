/*
 * Shows live TV categories and channels loaded from a player_api.php endpoint, lets the user
 * filter, sort and open channels, and keeps a set of favourite stream ids. onCreate wires the
 * views and adapters, then starts a background load that swaps the results into the shared lists
 * on the UI thread. Once the lists are filled, favourites are pulled from a cloud endpoint and
 * matched back to stream ids by stream URL. Favourites are persisted in SharedPreferences and
 * reloaded on resume and after the player returns. Every visible channel list is rebuilt by
 * filterChannels from channels, the selected category id, the search text and the sort direction.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveActivity extends BaseActivity {

    private static final String TAG = "LiveActivity";

    private EditText categorySearchBox, channelSearchBox;
    private RecyclerView categoryRecycler, channelRecycler;
    private TextView selectedCategoryTitle;
    private ImageView sortButton;

    /**
     * After a load, index 0 is the synthetic ALL entry and index 1 is FAVORITES, and the server's
     * categories follow them.
     */
    private ArrayList<CategoryModel> categories = new ArrayList<>();
    private ArrayList<ChannelModel> channels = new ArrayList<>();
    /**
     * This is the list object handed to ChannelAdapter, so filterChannels clears and refills it in
     * place. Assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<ChannelModel> filteredChannels = new ArrayList<>();

    private boolean sortAscending = true;
    /**
     * ALL and FAVORITES are pseudo ids that filterChannels and updateCategoryCounts handle
     * specially. Any other value is compared with a channel's categoryId.
     */
    private String selectedCategoryId = "ALL";
    /**
     * Holds stream ids, not URLs. The cloud stores URLs, so syncFavoritesFromCloud translates them
     * back through channels.
     */
    private Set<String> favoriteStreamIds = new HashSet<>();
    private static final String PREFS_NAME = "GPlayPrefs";
    /**
     * Lets onActivityResult recognise the result coming back from the player.
     */
    private static final int REQUEST_CODE_CHANNEL_PLAYER = 101;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private static final String FAVORITE_API_URL = "https://favorites.example/appData/favorites.php";
    private static final String FAVORITES_KEY = "favorites";

    private String host;
    private String password;

    private boolean adultsUnlocked = false;
    private String adultsCategoryId = null;
    private static final String DEFAULT_ADULTS_PASSWORD = "1234567890";
    private String adultsPassword = DEFAULT_ADULTS_PASSWORD;
    private ArrayList<MovieModel> adultsMovies = new ArrayList<>();

    private TranslationManager tm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLogger.install(this);
        // Runs before super.onCreate and setContentView. onResume repeats it so the system bars
        // are hidden again on each return.
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        if (UiUtils.isTV(this)) UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);

        tm = TranslationManager.getInstance(this);

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");

        host = getIntent().getStringExtra("host");
        // Falls back to a fixed panel host when the launching intent carries none.
        if (host == null) {
            host = "https://iptv.example/panel";
        }

        // Runs before the adapters exist, so loadFavorites skips its adapter refresh here.
        loadFavorites();

        categorySearchBox = findViewById(R.id.categorySearchBox);
        channelSearchBox = findViewById(R.id.channelSearchBox);
        categoryRecycler = findViewById(R.id.categoryRecyclerView);
        channelRecycler = findViewById(R.id.channelRecyclerView);
        selectedCategoryTitle = findViewById(R.id.selectedCategoryTitle);
        sortButton = findViewById(R.id.sortButton);

        ImageView backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(v -> onBackPressed());

        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The number of grid columns comes from the screen width; see getSpanCount.
        channelRecycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));

        categoryAdapter = new CategoryAdapter(categories, this::onCategorySelected, adultsCategoryId, adultsUnlocked);
        categoryRecycler.setAdapter(categoryAdapter);

        // A tap opens the player and a long press toggles the channel's favourite state.
        channelAdapter = new ChannelAdapter(this, filteredChannels, new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(ChannelModel channel) {
                onChannelSelected(channel);
            }

            @Override
            public void onChannelLongClick(ChannelModel channel) {
                onChannelLongClicked(channel);
            }
        });

        channelRecycler.setAdapter(channelAdapter);
        
        // Runs after the views are found so the hints can be set. categories is still empty at
        // this point, so the title shows the placeholder dash.
        updateUILanguage();

        // Each edit replaces the category adapter through filterCategories.
        categorySearchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                filterCategories(s.toString());
            }
        });

        // Each edit reruns filterChannels with the full text. Clearing the box passes an empty
        // string, which matches every channel.
        channelSearchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                filterChannels(s.toString());
            }
        });

        sortButton.setOnClickListener(this::showSortMenu);

        // The lists stay empty until this load's UI-thread callback fills them.
        fetchCategoriesAndChannelsWithSync();
        startHeartbeat();
    }

    /**
     * Reapplies the translated hints and category title. The null checks let it run before the
     * views exist, and onResume calls it so the texts follow the current translation on return.
     */
    private void updateUILanguage() {
        if (categorySearchBox != null) {
            categorySearchBox.setHint(tm.t("live_category_search_hint"));
        }
        if (channelSearchBox != null) {
            channelSearchBox.setHint(tm.t("live_channel_search_hint"));
        }
        if (selectedCategoryTitle != null) {
            if (!categories.isEmpty()) {
                // The selected category's name, so a return to this screen keeps its title.
                String name = tm.t("live_all");
                // Defaults to the translated ALL label and takes the last category whose id
                // matches. For example, with FAVORITES selected the synthetic FAVORITES entry's
                // stored name is shown.
                for (CategoryModel category : categories) if (category.categoryId.equals(selectedCategoryId)) name = category.categoryName;
                selectedCategoryTitle.setText(tm.t("live_category_label") + ": " + name);
            } else {
                selectedCategoryTitle.setText(tm.t("live_category_label") + ": -");
            }
        }
    }

    /**
     * Loads categories and then streams on a background thread. The shared lists are replaced and
     * the favourite sync is started only if both requests parse. Any exception shows a generic
     * failure toast and leaves the old lists untouched.
     */
    private void fetchCategoriesAndChannelsWithSync() {
        new Thread(() -> {
            try {

                String catResp = HttpUtils.get(host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_live_categories");

                // A JSON object instead of an array is treated as an error body. It is shown raw,
                // and the load stops before streams are requested.
                if (catResp.trim().startsWith("{")) {
                    JSONObject error = new JSONObject(catResp);
                    runOnUiThread(() -> Toast.makeText(this, tm.t("api_error") + ": " + error.toString(), Toast.LENGTH_LONG).show());
                    return;
                }

                JSONArray catArr = new JSONArray(catResp);

                ArrayList<CategoryModel> loadedCategories = new ArrayList<>();
                // The two synthetic entries are added first, so categories.get(0) below is ALL.
                // All counts start at 0 until updateCategoryCounts runs in the sync callback.
                loadedCategories.add(new CategoryModel("ALL", tm.t("live_all"), 0));
                loadedCategories.add(new CategoryModel("FAVORITES", tm.t("live_favorites"), 0));
                for (int i = 0; i < catArr.length(); i++) {
                    JSONObject obj = catArr.getJSONObject(i);
                    loadedCategories.add(new CategoryModel(
                            obj.getString("category_id"),
                            obj.getString("category_name"),
                            0));
                }

                String channelResp = HttpUtils.get(host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_live_streams");

                if (channelResp.trim().startsWith("{")) {
                    JSONObject error = new JSONObject(channelResp);
                    runOnUiThread(() -> Toast.makeText(this, tm.t("api_error") + ": " + error.toString(), Toast.LENGTH_LONG).show());
                    return;
                }

                JSONArray channelArr = new JSONArray(channelResp);
                ArrayList<ChannelModel> loadedChannels = new ArrayList<>();

                for (int i = 0; i < channelArr.length(); i++) {
                    JSONObject obj = channelArr.getJSONObject(i);

                    // The playback URL is built as host/live/username/password/streamId.m3u8.
                    // syncFavoritesFromCloud matches cloud entries against this exact string.
                    ChannelModel model = new ChannelModel(
                            obj.getString("name"),
                            obj.getString("stream_id"),
                            obj.getString("category_id"),
                            obj.optString("stream_icon", ""),
                            host + "/live/" + username + "/" + password + "/" + obj.getString("stream_id") + ".m3u8"
                    );

                    loadedChannels.add(model);
                }

                runOnUiThread(() -> {
                    // The lists the adapters read change on the UI thread only.
                    categories.clear();
                    categories.addAll(loadedCategories);
                    channels.clear();
                    channels.addAll(loadedChannels);
                    categoryAdapter.notifyDataSetChanged();
                    // Selecting ALL resets the title and fills filteredChannels. Category counts
                    // still read 0 at this point.
                    onCategorySelected(categories.get(0));

                    // Started once the channels are in, so the cloud favourites can be matched.
                    syncFavoritesFromCloud(() -> {
                        // Runs on the UI thread whether the sync succeeded or failed, so counts
                        // and the FAVORITES filter reflect whatever set is current.
                        updateCategoryCounts();
                        filterChannels(channelSearchBox != null ? channelSearchBox.getText().toString() : "");
                        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
                        if (channelAdapter != null) channelAdapter.refreshFavorites();
                    });
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() ->
                        Toast.makeText(this, tm.t("failed_to_load_channels"), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Fetches the user's saved live favourites and maps each stored stream_url to the stream id of
     * the first channel with that URL. URLs that match no channel are dropped, and the local set
     * is replaced by the result. It reads channels from this background thread, which is why it is
     * started only after the lists are filled.
     */
    private void syncFavoritesFromCloud(Runnable onDone) {
        new Thread(() -> {
            try {
                String urlStr = FAVORITE_API_URL
                        + "?action=get&username=" + URLEncoder.encode(username, "UTF-8")
                        + "&stream_type=live";
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(6000);
                // Any status other than 200, or a body without success true and a data array,
                // leaves the local favourites unchanged.
                if (conn.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                    JSONObject json = new JSONObject(sb.toString());
                    if (json.optBoolean("success") && json.has("data")) {
                        Set<String> cloudStreamIds = new HashSet<>();
                        JSONArray arr = json.getJSONArray("data");
                        // Each entry scans channels linearly, so the cost grows with entries times
                        // channels.
                        for (int i = 0; i < arr.length(); i++) {
                            String url = arr.getJSONObject(i).optString("stream_url", "");
                            for (ChannelModel ch : channels) {
                                if (ch.streamUrl != null && ch.streamUrl.equals(url)) {
                                    cloudStreamIds.add(ch.streamId);
                                    break;
                                }
                            }
                        }
                        // Replaced on the UI thread, which reads and changes the set.
                        runOnUiThread(() -> {
                            favoriteStreamIds.clear();
                            favoriteStreamIds.addAll(cloudStreamIds);
                            saveFavoritesLocally();
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync favorites from cloud", e);
            }
            // This is posted after the set-replacing runnable, so on success onDone sees the cloud
            // set. It is also posted after failures, so the UI still refreshes.
            if (onDone != null) runOnUiThread(onDone);
        }).start();
    }

    /**
     * Sends a single favourite change as a POST. The response code is only logged, and the local
     * set is not rolled back whatever the outcome.
     */
    private void saveFavoriteToCloud(ChannelModel model, boolean add) {
        new Thread(() -> {
            try {
                String action = add ? "save" : "delete";
                // The form body is keyed by streamUrl, the same value that syncFavoritesFromCloud
                // later matches against.
                String data = "action=" + action
                        + "&username=" + URLEncoder.encode(username, "UTF-8")
                        + "&stream_type=live"
                        + "&stream_url=" + URLEncoder.encode(model.streamUrl, "UTF-8")
                        + "&stream_title=" + URLEncoder.encode(model.name, "UTF-8");

                HttpURLConnection conn = (HttpURLConnection) new URL(FAVORITE_API_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.flush();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Cloud favorite " + action + " response=" + responseCode);
            } catch (Exception e) {
                Log.e(TAG, "Cloud favorite error", e);
            }
        }).start();
    }

    /**
     * Persists the current set under FAVORITES_KEY. apply writes in the background without
     * blocking the UI thread.
     */
    private void saveFavoritesLocally() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(FAVORITES_KEY, favoriteStreamIds);
        editor.apply();
    }

    /**
     * Toggles a channel's favourite state locally, in the cloud and in preferences, then refreshes
     * counts and the visible list. While FAVORITES is selected, an unfavourited channel disappears
     * from the list at once.
     */
    private void onChannelLongClicked(ChannelModel channel) {
        if (favoriteStreamIds.contains(channel.streamId)) {
            favoriteStreamIds.remove(channel.streamId);
            saveFavoriteToCloud(channel, false);
            Toast.makeText(this, tm.t("removed_from_favorites"), Toast.LENGTH_SHORT).show();
        } else {
            favoriteStreamIds.add(channel.streamId);
            saveFavoriteToCloud(channel, true);
            Toast.makeText(this, tm.t("added_to_favorites"), Toast.LENGTH_SHORT).show();
        }

        saveFavoritesLocally();

        updateCategoryCounts();
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }

        filterChannels(channelSearchBox != null ? channelSearchBox.getText().toString() : "");
        if (selectedCategoryId.equals("FAVORITES") && selectedCategoryTitle != null) {
            selectedCategoryTitle.setText(tm.t("live_category_label") + ": " + tm.t("live_favorites"));
        }

        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads favourites from preferences and redraws counts, the channel list and the texts, so
     * changes saved while away are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode();
        loadFavorites();

        updateCategoryCounts();
        filterChannels(channelSearchBox != null ? channelSearchBox.getText().toString() : "");
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
        updateUILanguage();
    }

    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Fits columns of about 140 dp across the screen width, never fewer than 2. For example, 1080
     * px at density 2.625 is about 411 dp, which gives 2 columns; 1920 px at density 1 gives 13.
     */
    private int getSpanCount() {
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        int itemWidth = 140; // Ideal width per item in dp
        int spans = (int) ((screenWidth / density) / itemWidth);
        return Math.max(spans, 2); // At least 2 columns
    }

    /**
     * Performs the same load as fetchCategoriesAndChannelsWithSync but without the cloud sync. It
     * counts categories straight away from the locally loaded favourites.
     */
    private void fetchCategoriesAndChannels() {
        new Thread(() -> {
            try {
                // Categories
                String catResp = HttpUtils.get(host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_live_categories");

                if (catResp.trim().startsWith("{")) {
                    JSONObject error = new JSONObject(catResp);
                    // An error object whose user_info has an auth of 0, or no auth at all, is
                    // reported as an expired session. Any other error object is shown raw.
                    if (error.has("user_info") && error.getJSONObject("user_info").optInt("auth", 0) == 0) {
                        runOnUiThread(() -> Toast.makeText(this, tm.t("session_expired"), Toast.LENGTH_LONG).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, tm.t("api_error") + ": " + error.toString(), Toast.LENGTH_LONG).show());
                    }
                    return;
                }
                JSONArray catArr = new JSONArray(catResp);

                ArrayList<CategoryModel> loadedCategories = new ArrayList<>();
                loadedCategories.add(new CategoryModel("ALL", tm.t("live_all"), 0));
                loadedCategories.add(new CategoryModel("FAVORITES", tm.t("live_favorites"), 0));

                for (int i = 0; i < catArr.length(); i++) {
                    JSONObject obj = catArr.getJSONObject(i);
                    loadedCategories.add(new CategoryModel(
                            obj.getString("category_id"),
                            obj.getString("category_name"),
                            0));
                }

                // Streams
                String channelResp = HttpUtils.get(host + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=get_live_streams");

                if (channelResp.trim().startsWith("{")) {
                    JSONObject error = new JSONObject(channelResp);
                    if (error.has("user_info") && error.getJSONObject("user_info").optInt("auth", 0) == 0) {
                        runOnUiThread(() -> Toast.makeText(this, tm.t("session_expired"), Toast.LENGTH_LONG).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, tm.t("api_error") + ": " + error.toString(), Toast.LENGTH_LONG).show());
                    }
                    return;
                }

                JSONArray channelArr = new JSONArray(channelResp);
                ArrayList<ChannelModel> loadedChannels = new ArrayList<>();

                for (int i = 0; i < channelArr.length(); i++) {
                    JSONObject obj = channelArr.getJSONObject(i);

                    ChannelModel model = new ChannelModel(
                            obj.getString("name"),
                            obj.getString("stream_id"),
                            obj.getString("category_id"),
                            obj.optString("stream_icon", ""),
                            host + "/live/" + username + "/" + password + "/" + obj.getString("stream_id") + ".m3u8");

                    loadedChannels.add(model);
                }

                runOnUiThread(() -> {
                    // The lists the adapters read change on the UI thread only.
                    categories.clear();
                    categories.addAll(loadedCategories);
                    channels.clear();
                    channels.addAll(loadedChannels);
                    // Counts are filled before the adapter redraws, so no zero counts are shown in
                    // this path.
                    updateCategoryCounts();
                    categoryAdapter.notifyDataSetChanged();
                    onCategorySelected(categories.get(0));
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, tm.t("failed_to_load_channels"), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Recomputes streamCount for each category from channels. ALL gets the total, FAVORITES the
     * channels whose id is in the set, and any other category the channels with an equal
     * categoryId. For example, channels 7, 8 and 9 with favourites {8, 42} give FAVORITES a count
     * of 1, since 42 matches no channel.
     */
    private void updateCategoryCounts() {
        for (CategoryModel category : categories) {
            int count = 0;

            if (category.categoryId.equals("ALL")) {
                count = channels.size();
            } else if (category.categoryId.equals("FAVORITES")) {
                for (ChannelModel channel : channels) {
                    if (favoriteStreamIds.contains(channel.streamId)) {
                        count++;
                    }
                }
            } else {
                for (ChannelModel channel : channels) {
                    if (channel.categoryId.equals(category.categoryId)) {
                        count++;
                    }
                }
            }

            category.streamCount = count;
        }
    }

    /**
     * Copies the saved ids into the existing set rather than replacing the object, so every
     * reference to favoriteStreamIds stays valid.
     */
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The empty default means a first run starts with no favourites.
        Set<String> saved = prefs.getStringSet(FAVORITES_KEY, new HashSet<>());

        favoriteStreamIds.clear();
        favoriteStreamIds.addAll(saved);

        if (channelAdapter != null) {
            channelAdapter.refreshFavorites();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the player triggers this refresh. onResume runs afterwards on
        // return and repeats the same work.
        if (requestCode == REQUEST_CODE_CHANNEL_PLAYER && resultCode == RESULT_OK) {
            loadFavorites();
            updateCategoryCounts();
            filterChannels(channelSearchBox != null ? channelSearchBox.getText().toString() : "");
            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records the id that filterChannels matches against and rebuilds the visible list with the
     * current search text.
     */
    private void onCategorySelected(CategoryModel category) {
        selectedCategoryId = category.categoryId;
        if (selectedCategoryTitle != null) {
            selectedCategoryTitle.setText(tm.t("live_category_label") + ": " + category.categoryName);
        }
        filterChannels(channelSearchBox.getText().toString());
    }

    /**
     * Attaches a new filtered adapter built over the full categories list. Later
     * notifyDataSetChanged calls go to this new adapter.
     */
    private void filterCategories(String query) {
        categoryAdapter = categoryAdapter.filtered(categories, query);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    /**
     * A channel is kept when it matches the selected category and its name contains the query,
     * ignoring case. For example, the query "news" in FAVORITES keeps a favourite named "World
     * NEWS" but not a non-favourite of the same name. The result is then sorted and redrawn.
     */
    private void filterChannels(String query) {
        filteredChannels.clear();
        for (ChannelModel channel : channels) {
            boolean matchesCategory = selectedCategoryId.equals("ALL") ||
                    (selectedCategoryId.equals("FAVORITES") ? favoriteStreamIds.contains(channel.streamId)
                            : channel.categoryId.equals(selectedCategoryId));
            boolean matchesQuery = query.isEmpty() || channel.name.toLowerCase().contains(query.toLowerCase());
            if (matchesCategory && matchesQuery)
                filteredChannels.add(channel);
        }
        sortChannels();
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts by name ignoring case, flipping the sign of the comparison for Z to A.
     * Collections.sort is stable, so names that are equal ignoring case keep their filter order.
     */
    private void sortChannels() {
        Collections.sort(filteredChannels, (a, b) -> {
            int v = a.name.compareToIgnoreCase(b.name);
            return sortAscending ? v : -v;
        });
    }

    /**
     * Item ids 1 and 2 map to A to Z and Z to A, and the list is rebuilt after either choice.
     */
    private void showSortMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add(0, 1, 0, tm.t("sort_az"));
        popupMenu.getMenu().add(0, 2, 1, tm.t("sort_za"));
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1)
                sortAscending = true;
            else if (item.getItemId() == 2)
                sortAscending = false;
            filterChannels(channelSearchBox.getText().toString());
            return true;
        });
        popupMenu.show();
    }

    /**
     * Passes a copy of the whole channel list to the player through the static ChannelDataHolder,
     * along with the tapped channel's index in it. The tapped channel comes from channels, so
     * indexOf finds it, and the copy keeps later reloads here from changing what the player holds.
     */
    private void onChannelSelected(ChannelModel channel) {
        ChannelDataHolder.channels = new ArrayList<>(channels);

        Intent intent = new Intent(this, ChannelPlayerActivity.class);
        intent.putExtra("selected_index", ChannelDataHolder.channels.indexOf(channel));
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("host", host);

        startActivityForResult(intent, REQUEST_CODE_CHANNEL_PLAYER);
    }


}
