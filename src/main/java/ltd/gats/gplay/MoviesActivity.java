/*
 * Shows a video-on-demand catalogue as a category list beside a poster grid, loaded from a player
 * API using the credentials passed in the launch intent. A background thread fetches categories,
 * then static-category data, then the stream list, and posts each result to the UI thread, which
 * alone rebuilds the lists the adapters read. Category picks, either search box, the sort menu and
 * favourite toggles all lead into onCategorySelected or filterMovies, which refill filteredMovies
 * in place for the grid. Favourites are kept in shared preferences and mirrored to a remote
 * service. History comes from playback positions saved under the player's stream URLs, and the
 * player is opened for a result so both can be refreshed on return.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesActivity extends BaseActivity {
    private static final String TAG           = "MoviesActivity";
    private static final String PREFS_NAME    = "GPlayPrefs";
    private static final String FAVORITES_KEY = "favorites_movies";

    /**
     * Entries are translation keys. Entry i becomes the category with id "STATIC_i" and static
     * index i, so this order fixes the indexes used by staticCatMovies and by each movie's
     * staticCategoryIndexes.
     */
    private static final String[] STATIC_CATEGORY_KEYS = {
            "movies_new_releases",
            "movies_top_10",
            "movies_nollywood",
            "movies_kids",
            "movies_for_her",
            "movies_for_him"
    };

    private String password, host;
    private RecyclerView categoryRecycler, movieRecycler;
    private EditText categorySearchBox, movieSearchBox;
    private ImageView sortButton;
    private TextView selectedCategoryTitle;

    /**
     * The full list the category adapter shows: the three pseudo-categories, the static ones, the
     * API ones, and the adults one last. It is only rebuilt on the UI thread.
     */
    private ArrayList<CategoryModel> categories     = new ArrayList<>();
    /**
     * Every loaded movie the user may currently see. Held-back adults movies join it only after
     * unlocking.
     */
    private ArrayList<MovieModel>    movies         = new ArrayList<>();
    /**
     * Handed to the grid adapter at creation, then cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<MovieModel>    filteredMovies = new ArrayList<>();

    /**
     * Filled on the loader thread, keyed by stream id and by built stream URL. A later stream with
     * the same id or URL overwrites an earlier one. These lookups let static bouquets, cloud
     * favourites and history find the loaded movies.
     */
    private Map<String, MovieModel> movieMapById  = new LinkedHashMap<>();
    private Map<String, MovieModel> movieMapByUrl = new LinkedHashMap<>();

    private CategoryAdapter categoryAdapter;
    private MovieAdapter    movieAdapter;
    private boolean  sortAscending     = true;
    /**
     * Holds "ALL", "FAVORITES", "HISTORY", "STATIC_n" or an API category id, and drives the branch
     * taken in filterMovies.
     */
    private String   selectedCategoryId = "ALL";

    /**
     * Favourites are keyed by stream id, but history is keyed by stream URL, because playback
     * positions are stored under URLs.
     */
    private Set<String>        favoriteMovieIds = new HashSet<>();
    private Set<String>        historyMovieUrls = new HashSet<>();
    private ArrayList<MovieModel> historyMovies = new ArrayList<>();

    /**
     * Background threads read this before posting toasts or list updates. It is volatile so they
     * see the write made in onDestroy.
     */
    private volatile boolean activityDestroyed = false;

    /**
     * Only loadHistory takes this lock.
     */
    private final Object moviesLock = new Object();
    /**
     * Matched in onActivityResult to tell a player return apart from other results.
     */
    private static final int REQUEST_CODE_MOVIE_PLAYER = 102;

    /**
     * Adults gating: while locked, movies in adultsCategoryId are collected in adultsMovies and
     * kept out of movies. The password dialog compares the entered text with adultsPassword.
     */
    private boolean adultsUnlocked = false;
    private static final String DEFAULT_ADULTS_PASSWORD = "1234567890";
    private String adultsPassword = DEFAULT_ADULTS_PASSWORD;
    private String adultsCategoryId = null;
    private ArrayList<MovieModel> adultsMovies = new ArrayList<>();

    /**
     * Maps a static index (a position in STATIC_CATEGORY_KEYS) to the bouquet movies reported by
     * StaticCategoryManager. Each load replaces the whole map.
     */
    private Map<Integer, List<MovieModel>> staticCatMovies = new LinkedHashMap<>();
    /**
     * Reset and set on the loader thread when any stream carries a paid marker name. It decides
     * whether paid bouquet entries are locked.
     */
    private boolean isPaidAccount = false;

    private TranslationManager tm;

    private boolean userHasPaidBouquet() {
        return isPaidAccount;
    }

    /**
     * Remembered so filterMovies can read the static index of a STATIC_ selection, and so
     * onActivityResult can reselect it.
     */
    private CategoryModel lastSelectedCategory = null;

    private static final String[] PAID_MARKER_MOVIE_NAMES = {
            "Paid", "PaidUser", "PaidSubscriber", "PaidAccount"
    };

    // A stream with one of these names marks the account as paid
    private static boolean isPaidMarkerName(String name) {
        // The name is trimmed and case is ignored, so " paiduser " counts as a marker.
        if (name == null) return false;
        for (String m : PAID_MARKER_MOVIE_NAMES) {
            if (name.trim().equalsIgnoreCase(m)) return true;
        }
        return false;
    }

    private static final String FAVORITE_API_URL = "https://api.example/appData/favorites.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLogger.setCrashLoggingEnabled(true);
        CrashLogger.setAutoUploadEnabled(true);
        CrashLogger.install(this);
        // Runs before super.onCreate and again in every onResume.
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        if (UiUtils.isTV(this)) UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);

        tm = TranslationManager.getInstance(this);

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        host     = getIntent().getStringExtra("host");
        // Without a host extra, the built-in portal address is used for every API and stream URL.
        if (host == null) host = "https://stream.example/portal";
        CrashLogger.setUsername(username);
        categorySearchBox    = findViewById(R.id.categorySearchBox);
        movieSearchBox       = findViewById(R.id.channelSearchBox);
        categoryRecycler     = findViewById(R.id.categoryRecyclerView);
        movieRecycler        = findViewById(R.id.channelRecyclerView);
        selectedCategoryTitle= findViewById(R.id.selectedCategoryTitle);
        sortButton           = findViewById(R.id.sortButton);

        ImageView backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(v -> onBackPressed());

        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The column count comes from getSpanCount once, at creation.
        movieRecycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));

        // Later code changes categories and filteredMovies in place and then notifies the adapter,
        // rather than handing it new lists.
        categoryAdapter = new CategoryAdapter(categories, this::onCategorySelected, null, adultsUnlocked);
        categoryRecycler.setAdapter(categoryAdapter);

        movieAdapter = new MovieAdapter(this, filteredMovies, this::onMovieSelected);
        movieRecycler.setAdapter(movieAdapter);
        movieAdapter.setOnMovieLongClickListener(this::onMovieLongClicked);

        // No category exists yet, so only the search hints change here. The title is set once
        // categories load.
        updateUILanguage();

        // Each keystroke rebuilds the category adapter from the full list.
        categorySearchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { filterCategories(s.toString()); }
        });

        // Each keystroke refilters the movies of the current category.
        movieSearchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { filterMovies(s.toString()); }
        });

        sortButton.setOnClickListener(this::showSortMenu);

        fetchCategoriesAndMovies();
        startHeartbeat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityDestroyed = false;
        enableImmersiveMode();
        // Local favourites and static links are reapplied at once. History, counts and adapter
        // refreshes wait until the cloud sync ends, so the FAVORITES count reflects the cloud set
        // when one arrives.
        loadFavorites();
        linkStaticCategoriesToMovies();
        updateUILanguage();

        syncFavoritesFromCloud(() -> {
            loadHistory();
            updateCategoryCounts();
            if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
            if (movieAdapter    != null) movieAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }


    private void updateUILanguage() {
        if (categorySearchBox != null)
            categorySearchBox.setHint(tm.t("movies_category_search_hint"));
        if (movieSearchBox != null)
            movieSearchBox.setHint(tm.t("movies_search_hint"));
        // After loading, index 0 is the translated ALL label.
        if (selectedCategoryTitle != null && !categories.isEmpty()) {
            selectedCategoryTitle.setText(categories.get(0).categoryName);
        }
    }


    private void enableImmersiveMode() {
        // Content is drawn behind the system bars, which are hidden. A swipe shows them
        // temporarily.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private int getSpanCount() {
        // Width is converted to density-independent pixels and split into 140 dp cells, with at
        // least two columns. For example, 1080 px at density 2.625 is about 411 dp, giving 2
        // columns; 1920 px at density 1.0 gives 13.
        int w = getResources().getDisplayMetrics().widthPixels;
        float d = getResources().getDisplayMetrics().density;
        return Math.max((int)(w / d / 140), 2);
    }


    private void fetchCategoriesAndMovies() {
        // Three stages run in order: categories on this thread, then StaticCategoryManager.load,
        // then the stream list on a new thread started from its callback. Stream parsing therefore
        // sees the static results of the same load.
        new Thread(() -> {
            try {
                Log.d(TAG, "Start fetching categories from API...");
                String categoryUrl = host + "/player_api.php?username=" + encodeURIComponent(username) +
                        "&password=" + encodeURIComponent(password) + "&action=get_vod_categories";
                String catResponse = HttpUtils.get(categoryUrl);
                Log.d(TAG, "Categories API response: " +
                        (catResponse == null ? "null" : "non-null, length=" + catResponse.length()));
                // A null or blank body ends the whole load, so no streams are fetched either.
                if (catResponse == null || catResponse.trim().isEmpty()) {
                    Log.e(TAG, "Categories API returned empty/null response.");
                    runOnUiThread(() -> {
                        if (!activityDestroyed)
                            Toast.makeText(this, tm.t("api_error_categories_empty"), Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                // A successful reply is a JSON array. A body starting with an object is treated as
                // an error payload and shown to the user as is.
                if (catResponse.trim().startsWith("{")) {
                    JSONObject err = new JSONObject(catResponse);
                    Log.e(TAG, "API error (categories): " + err.toString());
                    runOnUiThread(() -> {
                        if (!activityDestroyed)
                            Toast.makeText(this, tm.t("api_error") + ": " + err.toString(), Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                JSONArray catArr = new JSONArray(catResponse);
                ArrayList<CategoryModel> fetchedCategories = new ArrayList<>();
                CategoryModel adultsCategory = null;
                // Reset before scanning, so a reload without an adults category leaves no earlier
                // id behind. If several names contain "adults", the last one becomes both the
                // appended category and adultsCategoryId.
                adultsCategoryId = null;
                final Integer warningDrawableId = R.drawable.ic_warning_triangle;
                for (int i = 0; i < catArr.length(); i++) {
                    JSONObject catObj     = catArr.getJSONObject(i);
                    String catName        = catObj.getString("category_name");
                    String catId          = catObj.getString("category_id");
                    // The category named Pubs, in any case, is dropped unless the username passes
                    // shouldShowPubsCategory.
                    if (catName.equalsIgnoreCase("Pubs") && !shouldShowPubsCategory(username)) continue;
                    // This is a substring test in the US locale, so "Adults Only" and "XADULTS"
                    // both match. Such a category gets the warning icon and is held back to be
                    // appended after all others.
                    if (catName.toLowerCase(Locale.US).contains("adults")) {
                        adultsCategory = new CategoryModel(catId, catName, 0, warningDrawableId);
                        adultsCategoryId = catId;
                    } else {
                        fetchedCategories.add(new CategoryModel(catId, catName, 0));
                    }
                }
                final String finalAdultsCategoryId = adultsCategoryId;
                final CategoryModel finalAdultsCategory = adultsCategory;
                runOnUiThread(() -> {
                    // The list the adapter reads changes on the UI thread only.
                    categories.clear();
                    // Fixed order: ALL, FAVORITES, HISTORY, then STATIC_0 to STATIC_5, then API
                    // categories in reply order, then adults. Index 0 is therefore ALL, which
                    // later code uses as the default and fallback selection.
                    categories.add(new CategoryModel("ALL",       tm.t("movies_all"), 0));
                    categories.add(new CategoryModel("FAVORITES", tm.t("movies_favorites"), 0));
                    categories.add(new CategoryModel("HISTORY",   tm.t("movies_history"), 0));
                    for (int si = 0; si < STATIC_CATEGORY_KEYS.length; si++) {
                        String staticId   = "STATIC_" + si;
                        String staticLabel = tm.t(STATIC_CATEGORY_KEYS[si]);
                        categories.add(CategoryModel.staticCategory(staticId, staticLabel, si));
                    }
                    categories.addAll(fetchedCategories);
                    if (finalAdultsCategory != null) categories.add(finalAdultsCategory);
                    if (categoryAdapter != null)
                        categoryAdapter.setAdultsCategoryId(finalAdultsCategoryId);
                });

                // The callback gets either a map or an error. An error empties the static map,
                // while a null result without an error keeps the previous map.
                StaticCategoryManager.load(this, host, username, password,
                        (result, staticError) -> {
                            if (staticError != null) {
                                staticCatMovies = new LinkedHashMap<>();
                            } else if (result != null) {
                                staticCatMovies = result;
                            }
                            // A fresh thread keeps the stream request off whatever thread delivers
                            // the callback.
                            new Thread(() -> {
                                try {
                                    String movieUrl = host + "/player_api.php?username=" + encodeURIComponent(username) +
                                            "&password=" + encodeURIComponent(password) + "&action=get_vod_streams";
                                    String movResponse = HttpUtils.get(movieUrl);
                                    if (movResponse == null || movResponse.trim().isEmpty()) {
                                        runOnUiThread(() -> {
                                            if (!activityDestroyed)
                                                Toast.makeText(this, tm.t("api_error_movies_empty"), Toast.LENGTH_LONG).show();
                                        });
                                        return;
                                    }
                                    if (movResponse.trim().startsWith("{")) {
                                        JSONObject merr = new JSONObject(movResponse);
                                        runOnUiThread(() -> {
                                            if (!activityDestroyed)
                                                Toast.makeText(this, tm.t("api_error") + ": " + merr.toString(), Toast.LENGTH_LONG).show();
                                        });
                                        return;
                                    }
                                    JSONArray movArr = new JSONArray(movResponse);
                                    // Lookups and the held-back list are cleared and paid status
                                    // is reset, so a reload rebuilds them from this reply only.
                                    movieMapById.clear();
                                    movieMapByUrl.clear();
                                    adultsMovies.clear();
                                    isPaidAccount = false;
                                    ArrayList<MovieModel> allLoadedMovies = new ArrayList<>();
                                    for (int i = 0; i < movArr.length(); i++) {
                                        JSONObject obj = movArr.getJSONObject(i);
                                        // The extension defaults to mp4 and is normalised, so
                                        // ".MKV" becomes "mkv".
                                        String ext = obj.optString("container_extension", "mp4")
                                                .replace(".", "").toLowerCase(Locale.US);
                                        // The play URL is
                                        // host/movie/username/password/streamId.ext with all
                                        // spaces then removed. This exact string is the key for
                                        // history matching, cloud favourites and the URL lookup.
                                        String movieUrlItem = host + "/movie/" + username + "/" + password
                                                + "/" + obj.getString("stream_id") + "." + ext;
                                        movieUrlItem = movieUrlItem.replace(" ", "");
                                        String streamId = obj.getString("stream_id");
                                        String rawName  = obj.getString("name");
                                        // Display names pass through cleanTitle, and the
                                        // paid-marker test uses the cleaned name.
                                        String cleanName = cleanTitle(rawName);
                                        MovieModel movie = new MovieModel(
                                                cleanName,
                                                streamId,
                                                obj.getString("category_id"),
                                                obj.optString("stream_icon", ""),
                                                movieUrlItem,
                                                obj.optString("rating", ""),
                                                ext,
                                                obj.optString("added", ""),
                                                obj.optString("plot", "")
                                        );
                                        movieMapById.put(streamId, movie);
                                        movieMapByUrl.put(movieUrlItem, movie);
                                        // One marker stream anywhere in the reply marks the
                                        // account paid for this load.
                                        if (!isPaidAccount && isPaidMarkerName(cleanName))
                                            isPaidAccount = true;
                                        // Adults movies are only collected while locked. Once
                                        // unlocked, they stay in movies on later loads.
                                        if (adultsCategoryId != null
                                                && movie.categoryId.equals(adultsCategoryId)
                                                && !adultsUnlocked) {
                                            adultsMovies.add(movie);
                                        }
                                        allLoadedMovies.add(movie);
                                    }
                                    // Linking runs here, after both lookups are complete and
                                    // isPaidAccount is known, so lock flags use this load's paid
                                    // status.
                                    linkStaticCategoriesToMovies();
                                    runOnUiThread(() -> {
                                        // The categories runnable was posted earlier, so by now
                                        // the category list is rebuilt and categories.get(0) below
                                        // is ALL.
                                        if (activityDestroyed) return;
                                        // The list the screen reads changes on the UI thread only.
                                        movies.clear();
                                        for (MovieModel movie : allLoadedMovies) {
                                            // A movie is kept unless it is in the locked adults
                                            // category, or it is a paid-marker stream and the
                                            // username fails shouldShowPubsCategory. Marker
                                            // streams are therefore shown only to those users.
                                            if (!((adultsCategoryId != null
                                                    && movie.categoryId.equals(adultsCategoryId)
                                                    && !adultsUnlocked) ||
                                                    (isPaidMarkerName(movie.name)
                                                            && !shouldShowPubsCategory(username))))
                                                movies.add(movie);
                                        }
                                        // Local favourites are loaded first, so the favourite set
                                        // is filled even if the cloud sync fails. The final
                                        // refresh runs after the sync either way.
                                        loadFavorites();
                                        syncFavoritesFromCloud(() -> {
                                            loadHistory();
                                            updateCategoryCounts();
                                            if (categoryAdapter != null)
                                                categoryAdapter.notifyDataSetChanged();
                                            // Selecting ALL fills the grid for the first time.
                                            onCategorySelected(categories.get(0));
                                        });
                                    });
                                } catch (Exception e) {
                                    // Any network or parse error in the stream stage ends in one
                                    // generic toast; categories already shown stay.
                                    runOnUiThread(() -> {
                                        if (!activityDestroyed)
                                            Toast.makeText(this, tm.t("failed_to_load_movies"), Toast.LENGTH_LONG).show();
                                    });
                                }
                            }).start();
                        });
            } catch (Exception e) {
                // Errors in the category stage, including JSON parsing, stop the load before any
                // stream request.
                runOnUiThread(() -> {
                    if (!activityDestroyed)
                        Toast.makeText(this, tm.t("failed_to_load_categories"), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Strips one leading code of two or three capital letters followed by a dash, with optional
     * spaces around the dash. "EN - Title" and "FR-Title" become "Title", while "ABCD - Title" and
     * "en - Title" are unchanged. Null becomes an empty string.
     */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        return title.replaceFirst("^[A-Z]{2,3}\\s*-\\s*", "").trim();
    }

    /**
     * Marks loaded movies as members of static categories. Each bouquet entry is matched by stream
     * id first, then by stream URL, and unmatched entries are skipped. Before streams load the
     * lookups are empty, so nothing is linked.
     */
    private void linkStaticCategoriesToMovies() {
        if (staticCatMovies == null || staticCatMovies.isEmpty()) return;
        boolean paid = userHasPaidBouquet();
        for (Map.Entry<Integer, List<MovieModel>> entry : staticCatMovies.entrySet()) {
            int staticIdx = entry.getKey();
            List<MovieModel> bouquetMovies = entry.getValue();
            if (bouquetMovies == null) continue;
            for (MovieModel bm : bouquetMovies) {
                MovieModel target = null;
                if (bm.streamId != null && movieMapById.containsKey(bm.streamId))
                    target = movieMapById.get(bm.streamId);
                else if (bm.streamUrl != null && movieMapByUrl.containsKey(bm.streamUrl))
                    target = movieMapByUrl.get(bm.streamUrl);
                if (target != null) {
                    // Paid bouquet entries are locked unless the account is paid. Free entries are
                    // not locked here.
                    boolean isLocked = bm.isPaid && !paid;
                    target.assignToStaticCategory(staticIdx, bm.isPaid, isLocked);
                }
            }
        }
    }

    // True when the username starts with "<marker>_" / "<marker>-" or ends with "_<marker>" / "-<marker>"
    private boolean shouldShowPubsCategory(String username) {
        // Worked example with a marker M: "M_anna" passes the prefix test and "anna-M" the suffix
        // test, while "M", "Manna" and "anna M" fail. Case is ignored, and surrounding spaces are
        // trimmed first.
        if (username == null) return false;
        String u = username.trim();
        String[] markers = { "GATs", "DevOps" };
        for (String m : markers) {
            if (u.regionMatches(true, 0, m, 0, m.length())) {
                if (u.length() > m.length()) {
                    char next = u.charAt(m.length());
                    if (next == '_' || next == '-') return true;
                }
            }
            if (u.length() > m.length()) {
                // Only reached when the username is longer than the marker, so the index just
                // before the suffix is at least 0.
                char before = u.charAt(u.length() - m.length() - 1);
                if (before == '_' || before == '-') {
                    if (u.regionMatches(true, u.length() - m.length(), m, 0, m.length())) return true;
                }
            }
        }
        return false;
    }

    private void promptForAdultsPassword() {
        final EditText input = new EditText(this);
        input.setHint(tm.t("movies_adults_password_hint"));
        // The dialog is not cancelable, so the user must press one of the two buttons to leave it.
        new AlertDialog.Builder(this)
                .setTitle(tm.t("movies_adults_only"))
                .setMessage(tm.t("movies_adults_password_msg"))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(tm.t("unlock"), (dialog, which) -> {
                    String entered = input.getText().toString();
                    // An exact, case-sensitive comparison with adultsPassword.
                    if (entered.equals(adultsPassword)) {
                        adultsUnlocked = true;
                        if (categoryAdapter != null)
                            categoryAdapter.setAdultsUnlocked(true);
                        // Held-back movies are added without duplicates, then the holding list is
                        // emptied. The refilter uses the adults category, since selecting it
                        // opened this dialog.
                        for (MovieModel m : adultsMovies)
                            if (!movies.contains(m)) movies.add(m);
                        adultsMovies.clear();
                        updateCategoryCounts();
                        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
                        filterMovies(movieSearchBox != null ? movieSearchBox.getText().toString() : "");
                        if (movieAdapter != null) movieAdapter.notifyDataSetChanged();
                        Toast.makeText(this, tm.t("adults_category_unlocked"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, tm.t("incorrect_password"), Toast.LENGTH_SHORT).show();
                        // A wrong password, like cancel, falls back to ALL and replaces the title
                        // already switched to the adults category.
                        onCategorySelected(categories.get(0));
                    }
                })
                .setNegativeButton(tm.t("cancel"), (dialog, which) -> onCategorySelected(categories.get(0)))
                .show();
    }


    private void onCategorySelected(CategoryModel category) {
        // Selection state and title change before the adults check. A locked adults pick therefore
        // leaves the old grid under the adults title until the dialog is answered.
        lastSelectedCategory = category;
        selectedCategoryId = category.categoryId;
        if (selectedCategoryTitle != null)
            selectedCategoryTitle.setText(category.categoryName);

        if (adultsCategoryId != null && selectedCategoryId.equals(adultsCategoryId) && !adultsUnlocked) {
            promptForAdultsPassword();
            return;
        }

        // Static categories ignore the movie search text and recompute each movie's lock flag from
        // the current paid status.
        if (category.staticIndex >= 0 && selectedCategoryId.startsWith("STATIC_")) {
            filteredMovies.clear();
            for (MovieModel m : movies) {
                if (m.staticCategoryIndexes.contains(category.staticIndex)) {
                    m.isLocked = m.isPaid && !userHasPaidBouquet();
                    filteredMovies.add(m);
                }
            }
            sortMovies();
            if (movieAdapter != null) movieAdapter.notifyDataSetChanged();
            return;
        }

        // Every other id, including ALL, FAVORITES and HISTORY, goes through filterMovies with the
        // current search text.
        filterMovies(movieSearchBox != null ? movieSearchBox.getText().toString() : "");
    }


    /**
     * Counts come from movies, so adults movies count nowhere while locked. FAVORITES counts only
     * ids that match a loaded movie. HISTORY uses historyMovies, so loadHistory must run first for
     * a fresh number.
     */
    private void updateCategoryCounts() {
        for (CategoryModel cat : categories) {
            int count = 0;
            if (cat.staticIndex >= 0 && cat.categoryId.startsWith("STATIC_")) {
                for (MovieModel m : movies) {
                    if (m.staticCategoryIndexes.contains(cat.staticIndex)) count++;
                }
            } else if (cat.categoryId.equals("ALL")) {
                count = movies.size();
            } else if (cat.categoryId.equals("FAVORITES")) {
                for (MovieModel m : movies)
                    if (favoriteMovieIds.contains(m.streamId)) count++;
            } else if (cat.categoryId.equals("HISTORY")) {
                count = historyMovies.size();
            } else {
                for (MovieModel m : movies) {
                    if (m.categoryId != null && m.categoryId.equals(cat.categoryId)) count++;
                }
            }
            cat.streamCount = count;
        }
    }

    private void filterCategories(String query) {
        // A new adapter is built from the full categories list for each query and swapped in.
        // Later notifyDataSetChanged calls then reach whichever adapter is current.
        categoryAdapter = categoryAdapter.filtered(categories, query);
        categoryRecycler.setAdapter(categoryAdapter);
    }


    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        favoriteMovieIds.clear();
        // The stored set is copied into favoriteMovieIds rather than kept, because a set returned
        // by SharedPreferences must not be modified.
        favoriteMovieIds.addAll(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
    }

    private void syncFavoritesFromCloud(Runnable afterSync) {
        // Fetches the user's movie favourites by GET with 5 s connect and 6 s read timeouts. Only
        // a 200 reply that matches the condition below replaces the local set. afterSync is posted
        // to the UI thread whatever the outcome, after any replacement, because both are posted in
        // order.
        new Thread(() -> {
            try {
                String query = "action=get&username=" + encodeURIComponent(username) + "&stream_type=movie";
                HttpURLConnection conn = (HttpURLConnection) new URL(FAVORITE_API_URL + "?" + query)
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(6000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) sb.append(line);
                    in.close();
                    JSONObject resp = new JSONObject(sb.toString());
                    // Before the movies are in, no cloud entry can be matched: the local
                    // favourites stay until a sync that can match them.
                    if (resp.optBoolean("success") && resp.has("data") && !movieMapByUrl.isEmpty()) {
                        // Each cloud entry is matched by stream URL, and unmatched URLs are
                        // dropped, so an empty match clears the favourites.
                        Set<String> cloudFavs = new HashSet<>();
                        JSONArray favArray = resp.getJSONArray("data");
                        for (int i = 0; i < favArray.length(); i++) {
                            JSONObject obj    = favArray.getJSONObject(i);
                            String movieUrl   = obj.optString("stream_url", "");
                            MovieModel m      = movieMapByUrl.get(movieUrl);
                            if (m != null) cloudFavs.add(m.streamId);
                        }
                        // Replaced on the UI thread, which reads and changes the set.
                        runOnUiThread(() -> {
                            favoriteMovieIds.clear();
                            favoriteMovieIds.addAll(cloudFavs);
                            // The cloud result also overwrites the set stored on the device.
                            saveFavoritesLocally();
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync favorites from cloud", e);
            }
            if (afterSync != null) runOnUiThread(afterSync);
        }).start();
    }

    private void saveFavoriteToCloud(MovieModel movie, boolean isFav) {
        // Sends a form-encoded POST with action save or delete, keyed by stream URL with the title
        // attached. The response code is only logged, and the local change stands either way.
        new Thread(() -> {
            try {
                String action = isFav ? "save" : "delete";
                String params = "action=" + action +
                        "&username="     + encodeURIComponent(username) +
                        "&stream_type=movie" +
                        "&stream_url="   + encodeURIComponent(movie.streamUrl) +
                        "&stream_title=" + encodeURIComponent(movie.name);
                HttpURLConnection conn = (HttpURLConnection) new URL(FAVORITE_API_URL)
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(7000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.flush(); os.close();
                int resp = conn.getResponseCode();
                Log.d(TAG, "Cloud favorite " + action + " resp code=" + resp);
            } catch (Exception e) {
                Log.e(TAG, "Cloud favorite save error", e);
            }
        }).start();
    }

    private void saveFavoritesLocally() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(FAVORITES_KEY, favoriteMovieIds);
        editor.apply();
    }

    private void onMovieLongClicked(MovieModel movie) {
        // A long press toggles the favourite. The local set and preferences change at once, the
        // cloud request runs in the background, and counts and the grid are refreshed for the
        // current selection.
        if (favoriteMovieIds.contains(movie.streamId)) {
            favoriteMovieIds.remove(movie.streamId);
            saveFavoriteToCloud(movie, false);
            Toast.makeText(this, tm.t("removed_from_favorites"), Toast.LENGTH_SHORT).show();
        } else {
            favoriteMovieIds.add(movie.streamId);
            saveFavoriteToCloud(movie, true);
            Toast.makeText(this, tm.t("added_to_favorites"), Toast.LENGTH_SHORT).show();
        }
        saveFavoritesLocally();
        updateCategoryCounts();
        filterMovies(movieSearchBox != null ? movieSearchBox.getText().toString() : "");
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (movieAdapter    != null) movieAdapter.notifyDataSetChanged();
    }

    private static String encodeURIComponent(String value) {
        try {
            // Form-style encoding: spaces become "+" and "&" becomes "%26", so credentials and
            // titles cannot break the query string. If encoding throws, the raw value is returned.
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }


    private void loadHistory() {
        // Rebuilds history from the player's PlaybackHistory preferences. Each key
        // "position_<url>" with a positive stored position marks that URL as watched; a stored 0
        // is ignored. historyMovies follows the order of movies, while historyMovieUrls may hold
        // URLs of movies not loaded.
        synchronized (moviesLock) {
            historyMovieUrls.clear();
            historyMovies.clear();
            SharedPreferences historyPrefs = getSharedPreferences("PlaybackHistory", MODE_PRIVATE);
            Set<String> urlsWithPosition = new HashSet<>();
            for (String key : historyPrefs.getAll().keySet()) {
                if (key.startsWith("position_")) {
                    String url = key.substring("position_".length());
                    long position = historyPrefs.getLong(key, 0);
                    if (position > 0) urlsWithPosition.add(url);
                }
            }
            for (MovieModel movie : movies) {
                if (urlsWithPosition.contains(movie.streamUrl))
                    historyMovies.add(movie);
            }
            historyMovieUrls.clear();
            historyMovieUrls.addAll(urlsWithPosition);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the player refreshes favourites, static links and history;
        // other results leave the screen as it is.
        if (requestCode == REQUEST_CODE_MOVIE_PLAYER && resultCode == RESULT_OK) {
            loadFavorites();
            linkStaticCategoriesToMovies();
            syncFavoritesFromCloud(() -> {
                loadHistory();
                updateCategoryCounts();
                // Reselecting the remembered category reapplies its own filter path, static or
                // otherwise.
                if (lastSelectedCategory != null) {
                    onCategorySelected(lastSelectedCategory);
                } else {
                    filterMovies(movieSearchBox != null ? movieSearchBox.getText().toString() : "");
                    if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
                    if (movieAdapter    != null) movieAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    private void filterMovies(String searchQuery) {
        // Each pass also refreshes every kept movie's lock flag from the current paid status.
        boolean hasPaid = userHasPaidBouquet();
        filteredMovies.clear();
        for (MovieModel movie : movies) {
            // Locked adults movies are skipped even if they are present in movies.
            if (adultsCategoryId != null
                    && movie.categoryId.equals(adultsCategoryId)
                    && !adultsUnlocked) continue;
            movie.isLocked = movie.isPaid && !hasPaid;
            boolean inCategory;
            if      (selectedCategoryId.equals("ALL"))       inCategory = true;
            else if (selectedCategoryId.equals("FAVORITES")) inCategory = favoriteMovieIds.contains(movie.streamId);
            else if (selectedCategoryId.equals("HISTORY"))   inCategory = historyMovieUrls.contains(movie.streamUrl);
            else if (selectedCategoryId.startsWith("STATIC_")) inCategory = movie.staticCategoryIndexes.contains(lastSelectedCategory.staticIndex);
            else                                             inCategory = movie.categoryId.equals(selectedCategoryId);
            // Search is a case-insensitive substring match on the cleaned name, so "ave" matches
            // "The Avengers". A null or empty query keeps the whole category.
            boolean matchesQuery = searchQuery == null || searchQuery.isEmpty()
                    || movie.name.toLowerCase().contains(searchQuery.toLowerCase());
            if (inCategory && matchesQuery) filteredMovies.add(movie);
        }
        sortMovies();
        if (movieAdapter != null) movieAdapter.notifyDataSetChanged();
    }

    private void sortMovies() {
        // Compares names ignoring case, and descending order only negates the result. The sort is
        // stable, so names equal ignoring case keep their previous order.
        Collections.sort(filteredMovies, (a, b) -> {
            int result = a.name.compareToIgnoreCase(b.name);
            return sortAscending ? result : -result;
        });
    }

    private void showSortMenu(View anchorView) {
        PopupMenu sortMenu = new PopupMenu(this, anchorView);
        // Item ids 1 and 2 are matched in the click listener below.
        sortMenu.getMenu().add(0, 1, 0, tm.t("sort_az"));
        sortMenu.getMenu().add(0, 2, 1, tm.t("sort_za"));
        sortMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1)      sortAscending = true;
            else if (item.getItemId() == 2) sortAscending = false;
            // Re-runs filterMovies, which sorts. For a static category this also applies the
            // search text, unlike onCategorySelected.
            filterMovies(movieSearchBox != null ? movieSearchBox.getText().toString() : "");
            return true;
        });
        sortMenu.show();
    }


    private void onMovieSelected(MovieModel movie) {
        // The stream URL passed here is the same string loadHistory matches against position_
        // keys. The request code lets onActivityResult refresh favourites and history on return.
        Intent intent = new Intent(this, MoviePlayerActivity.class);
        intent.putExtra("movie_url",              movie.streamUrl);
        intent.putExtra("movie_name",             movie.name);
        intent.putExtra("movie_plot",             movie.plot);
        intent.putExtra("username",               username);
        intent.putExtra("poster_url",             movie.iconUrl);
        intent.putExtra("is_paid_account",        isPaidAccount);
        startActivityForResult(intent, REQUEST_CODE_MOVIE_PLAYER);
    }
}
