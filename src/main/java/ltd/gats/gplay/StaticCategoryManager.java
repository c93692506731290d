/*
 * Loads movie entries for fixed categories from a line-based CSV and groups them by category
 * index. On a background AsyncTask it first tries to refresh a cached copy in the app's files
 * directory from a remote URL, then parses whatever cached file exists, so an offline start reuses
 * the last good download. Each line is split into a category index and comma fields, turned into a
 * MovieModel with a stream URL built from the given host and credentials, and filed under each of
 * the model's staticCategoryIndexes. The callback then runs on the main thread with either the map
 * or the error.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StaticCategoryManager {
    /**
     * Receives either a map with a null error (the map may be empty when no line parsed) or null
     * with the exception that stopped loading.
     */
    public interface Callback {
        void onLoaded(Map<Integer, List<MovieModel>> staticCatMovies, Exception error);
    }

    private static final String TAG = "StaticCategoryManager";
    private static final String STATIC_CSV_URL = "https://config.example/cfg/static_cat_movies_update.csv";
    private static final String LOCAL_FILE = "static_cat_movies_update.csv";

    /**
     * host, username and password are only used to build stream URLs; if any is null the movies
     * still load, with a null URL.
     */
    public static void load(final Context ctx, final String host, final String username, final String password, final Callback cb) {
        new AsyncTask<Void, Void, Map<Integer, List<MovieModel>>>() {
            // Set on the worker thread in doInBackground and read in onPostExecute on the main
            // thread, which AsyncTask runs afterwards.
            Exception error = null;
            @Override
            protected Map<Integer, List<MovieModel>> doInBackground(Void... params) {
                try {
                    Log.d(TAG, "Begin CSV download (if online) and parse local cache...");
                    // The result is only logged: parsing goes ahead from the cache whether or not
                    // a fresh copy arrived.
                    boolean downloaded = downloadCsvIfOnline(ctx);
                    Log.d(TAG, "CSV downloaded: " + downloaded);
                    Map<Integer, List<MovieModel>> staticCatMovies = parseCsvFromCache(ctx, host, username, password);
                    if (staticCatMovies != null && !staticCatMovies.isEmpty()) {
                        int total = 0;
                        for (List<MovieModel> lst : staticCatMovies.values()) total += lst.size();
                        Log.d(TAG, "CSV parse complete. Total static movies: " + total);
                    } else {
                        Log.w(TAG, "No movies parsed from CSV.");
                    }
                    return staticCatMovies;
                } catch (Exception e) {
                    // Fatal crash safeguard
                    Log.e(TAG, "StaticCategoryManager error in doInBackground: " + e.getMessage(), e);
                    // A missing cache file lands here too, since parseCsvFromCache throws when
                    // nothing has ever been downloaded.
                    error = e;
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Map<Integer, List<MovieModel>> movies) {
                Log.d(TAG, "StaticCategoryManager callback fired. Data: " + (movies != null ? movies.size() : "null") + " categories, Error: " + (error != null ? error.getMessage() : "none"));
                // Runs on the main thread, so the callback may update views directly.
                cb.onLoaded(movies, error);
            }
        }.execute();
    }

    private static boolean downloadCsvIfOnline(Context ctx) {
        try {
            Log.d(TAG, "Attempting to download CSV from: " + STATIC_CSV_URL);
            HttpURLConnection conn = (HttpURLConnection) new URL(STATIC_CSV_URL).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(7000);
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "CSV download HTTP response code: " + responseCode);
            // Only a 200 replaces the cache; any other status or an exception returns false and
            // leaves the previous file in place.
            if (responseCode == 200) {
                InputStream in = conn.getInputStream();
                // Replaces the cached copy wholesale, once the whole file is in: it is written
                // beside the cache first, so a broken download keeps the last good copy.
                OutputStream out = ctx.openFileOutput(LOCAL_FILE + ".part", Context.MODE_PRIVATE);
                byte[] buf = new byte[2048]; int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                in.close(); out.close();
                new File(ctx.getFilesDir(), LOCAL_FILE + ".part").renameTo(new File(ctx.getFilesDir(), LOCAL_FILE));
                Log.d(TAG, "CSV download success, saved to: " + ctx.getFilesDir() + "/" + LOCAL_FILE);
                return true;
            } else {
                Log.w(TAG, "CSV download failed, HTTP code: " + responseCode);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "CSV download failed: " + e.getMessage(), e);
            return false;
        }
    }

    private static Map<Integer, List<MovieModel>> parseCsvFromCache(Context ctx, String host, String username, String password) throws Exception {
        // LinkedHashMap keeps categories in the order they first appear in the file.
        Map<Integer, List<MovieModel>> staticCatMovies = new LinkedHashMap<>();
        File file = new File(ctx.getFilesDir(), LOCAL_FILE);
        Log.d(TAG, "Looking for cached CSV at: " + file.getAbsolutePath());
        if (!file.exists()) {
            Log.w(TAG, "No local CSV found at: " + file.getAbsolutePath());
            throw new Exception("No local CSV found");
        }

        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        int lines = 0, movieCount = 0;
        // Each line is handled on its own, so a malformed row is skipped without losing the rest
        // of the file.
        while ((line = reader.readLine()) != null) {
            lines++;
            try {
                MovieModel m = parseLine(line, host, username, password);
                if (m == null) {
                    Log.w(TAG, "Skipping bad or malformed CSV line: " + line);
                    continue;
                }
                // A movie goes into the list of every index it carries, the same MovieModel object
                // in each; a list is created the first time an index is seen.
                for (int c : m.staticCategoryIndexes) {
                    if (!staticCatMovies.containsKey(c)) staticCatMovies.put(c, new ArrayList<>());
                    staticCatMovies.get(c).add(m);
                    Log.d(TAG, "Parsed movie: " + m.name + " (cat " + c + ") Paid: " + m.isPaid + " URL: " + m.streamUrl + " streamId: " + m.streamId);
                }
                // Counts movies, not category entries, so a movie in two categories adds one here.
                movieCount++;
            } catch (Exception ex) {
                Log.e(TAG, "Error parsing CSV line: " + line + " : " + ex.getMessage(), ex);
                // Skip bad line and continue
            }
        }
        reader.close();
        Log.d(TAG, "parseCsvFromCache: lines=" + lines + ", totalMovies=" + movieCount);
        return staticCatMovies;
    }

    /**
     * Expected line shape is index:title,poster,file,paid. Example:
     * 12:"Film",tvg-logo="p.jpg",vod/4567.mp4,1 gives category 12, poster p.jpg, movieId 4567.mp4,
     * streamId 4567, paid true and URL host/movie/username/password/4567.mp4. Any rejected line
     * returns null instead of throwing.
     */
    private static MovieModel parseLine(String line, String host, String username, String password) {
        try {
            // Limit 2 splits only at the first colon, so colons later in the line, such as in a
            // poster URL, stay inside the fields.
            String[] catSplit = line.split(":", 2);
            if (catSplit.length != 2) {
                Log.w(TAG, "Invalid line, missing colon: " + line);
                return null;
            }
            int catIdx;
            try {
                catIdx = Integer.parseInt(catSplit[0].trim());
            } catch (Exception ex) {
                Log.w(TAG, "Invalid category index in line: " + line);
                return null;
            }

            String[] fields = splitCsv(catSplit[1]);
            // Fewer than four fields rejects the line; extra fields are ignored.
            if (fields.length < 4) {
                Log.w(TAG, "Invalid/missing fields in line: " + line);
                return null;
            }

            String title = MoviesActivity.cleanTitle(fields[0].replaceAll("^\"|\"$", ""));
            // Strips a leading tvg-logo= and every quote, keeping a query's '='. For example,
            // tvg-logo="p.jpg?w=300" becomes p.jpg?w=300.
            String poster = fields[1].replaceAll("^tvg-logo=|\"", "");
            String movieId = fields[2].trim();
            // Keeps only the last path segment, so vod/4567.mp4 becomes 4567.mp4.
            if (movieId.contains("/")) movieId = movieId.substring(movieId.lastIndexOf("/") + 1);

            boolean isPaid;
            try {
                // Non-digits are dropped first, so 1 or paid=1 count as paid; 10 does not, and a
                // field with no digits throws and counts as unpaid.
                isPaid = Integer.parseInt(fields[3].replaceAll("[^0-9]", "")) == 1;
            } catch (Exception ex) {
                isPaid = false;
            }

            // The stream id is the file name without its extension
            String streamId = movieId.contains(".") ? movieId.substring(0, movieId.indexOf(".")) : movieId;

            String url = null;
            // The URL stays null when any credential is missing or the file name is empty.
            if (host != null && username != null && password != null && movieId != null && !movieId.isEmpty()) {
                url = host + "/movie/" + username + "/" + password + "/" + movieId;
            }

            MovieModel m = MovieModel.staticOnlyMovie(
                    title,
                    poster,
                    url,
                    catIdx,
                    isPaid
            );

            m.streamId = streamId;

            return m;
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing CSV line: " + line, e);
            return null;
        }
    }

    /**
     * Splits on commas outside double quotes; quotes stay in the field and each field is trimmed.
     * Example: "A, B",p.jpg gives "A, B" and p.jpg. A trailing comma yields an empty last field,
     * and an empty string yields one empty field.
     */
    private static String[] splitCsv(String str) {
        List<String> result = new ArrayList<>();
        boolean inQuotes = false; StringBuilder sb = new StringBuilder();
        for (char ch : str.toCharArray()) {
            if (ch == ',' && !inQuotes) { result.add(sb.toString().trim()); sb = new StringBuilder(); }
            else { if (ch == '"') inQuotes = !inQuotes; sb.append(ch); }
        }
        result.add(sb.toString().trim());
        return result.toArray(new String[0]);
    }

    // Removes a leading two- or three-letter uppercase prefix and its dash separator
    public static String cleanTitle(String title) {
        if (title == null) return "";
        // Example: US - Film becomes Film, while ABCD - Film is unchanged because no two or three
        // capitals at the start are followed by the dash.
        return title.replaceFirst("^[A-Z]{2,3}\\s*-\\s*", "").trim();
    }
}
