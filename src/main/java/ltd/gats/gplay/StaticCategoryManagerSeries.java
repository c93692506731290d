/*
 * Loads series entries for fixed categories the same way as the movie loader: a background
 * AsyncTask refreshes a cached CSV in the files directory when the server answers 200. It then
 * parses the cache into SeriesModel lists keyed by category index and hands the map or the error
 * to the callback on the main thread. A missing cache produces a null map with an exception, while
 * rejected lines are skipped.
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

public class StaticCategoryManagerSeries {
    public interface Callback {
        void onLoaded(Map<Integer, List<SeriesModel>> staticCatSeries, Exception error);
    }

    private static final String TAG = "StaticCategoryManagerSeries";
    private static final String STATIC_CSV_URL = "https://config.example/cfg/static_cat_series_update.csv";
    private static final String LOCAL_FILE = "static_cat_series_update.csv";

    public static void load(final Context ctx, final String host, final String username, final String password, final Callback cb) {
        new AsyncTask<Void, Void, Map<Integer, List<SeriesModel>>>() {
            Exception error = null;

            @Override
            protected Map<Integer, List<SeriesModel>> doInBackground(Void... params) {
                try {
                    Log.d(TAG, "Begin CSV download (if online) and parse local cache...");
                    boolean downloaded = downloadCsvIfOnline(ctx);
                    Log.d(TAG, "CSV downloaded: " + downloaded);
                    // No count is logged here; a file whose lines are all rejected still returns
                    // an empty map with a null error.
                    return parseCsvFromCache(ctx, host, username, password);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing CSV: " + e.getMessage(), e);
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<Integer, List<SeriesModel>> seriesMap) {
                cb.onLoaded(seriesMap, error);
            }
        }.execute();
    }

    private static boolean downloadCsvIfOnline(Context ctx) {
        try {
            Log.d(TAG, "Downloading CSV: " + STATIC_CSV_URL);
            HttpURLConnection conn = (HttpURLConnection) new URL(STATIC_CSV_URL).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(7000);
            // Non-200 answers fall through to the final false and leave the cached file untouched.
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                // Written beside the cache and renamed over it once complete, so a broken
                // download keeps the last good copy.
                OutputStream out = ctx.openFileOutput(LOCAL_FILE + ".part", Context.MODE_PRIVATE);
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                new File(ctx.getFilesDir(), LOCAL_FILE + ".part").renameTo(new File(ctx.getFilesDir(), LOCAL_FILE));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "CSV download failed: " + e.getMessage(), e);
        }
        return false;
    }

    private static Map<Integer, List<SeriesModel>> parseCsvFromCache(Context ctx, String host, String username, String password) throws Exception {
        // Insertion order follows the first appearance of each category in the file.
        Map<Integer, List<SeriesModel>> staticCatSeries = new LinkedHashMap<>();
        File file = new File(ctx.getFilesDir(), LOCAL_FILE);
        if (!file.exists()) {
            throw new Exception("No local CSV found");
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                SeriesModel s = parseLine(line, host, username, password);
                // Lines that parseLine rejects are dropped here without a log; parseLine logs its
                // own exceptions.
                if (s == null) continue;
                // A series is listed under every index it carries, the same object in each list.
                for (int c : s.staticCategoryIndexes) {
                    if (!staticCatSeries.containsKey(c)) staticCatSeries.put(c, new ArrayList<>());
                    staticCatSeries.get(c).add(s);
                }
            } catch (Exception e) {
                Log.w(TAG, "Skipping line due to error: " + e.getMessage());
            }
        }
        reader.close();
        return staticCatSeries;
    }

    /**
     * Example: 5:"UK - Show","p.jpg","789",1 gives category 5, title Show, poster p.jpg, seriesId
     * 789, paid true and URL host/series/username/password/789.mkv.
     */
    private static SeriesModel parseLine(String line, String host, String username, String password) {
        try {
            String[] catSplit = line.split(":", 2);
            if (catSplit.length != 2) return null;
            // A non-numeric index throws here, and the outer catch returns null for the line.
            int catIdx = Integer.parseInt(catSplit[0].trim());
            String[] fields = splitCsv(catSplit[1]);
            if (fields.length < 4) return null;

            String title = cleanTitle(fields[0].replaceAll("^\"|\"$", ""));
            // Only quotes are removed, so unlike the movie loader a tvg-logo= prefix is kept.
            String poster = fields[1].replaceAll("\"", "");
            String seriesId = fields[2].trim().replaceAll("\"", "");
            // Paid only when the field is exactly 1 after trimming; 01 or paid=1 count as unpaid.
            boolean isPaid = fields[3].trim().equals("1");

            SeriesModel s = SeriesModel.staticOnlySeries(
                    title,
                    poster,
                    host + "/series/" + username + "/" + password + "/" + seriesId + ".mkv",
                    catIdx,
                    isPaid
            );
            s.seriesId = seriesId;
            return s;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing line: " + line, e);
            return null;
        }
    }

    /**
     * Commas inside double quotes do not separate fields, quotes are kept in the field, and each
     * field is trimmed.
     */
    private static String[] splitCsv(String str) {
        List<String> result = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (char ch : str.toCharArray()) {
            if (ch == ',' && !inQuotes) {
                result.add(sb.toString().trim());
                sb = new StringBuilder();
            } else {
                if (ch == '"') inQuotes = !inQuotes;
                sb.append(ch);
            }
        }
        result.add(sb.toString().trim());
        return result.toArray(new String[0]);
    }

    public static String cleanTitle(String title) {
        if (title == null) return "";
        // Strips a leading two- or three-capital prefix and its dash, so UK - Show becomes Show.
        return title.replaceFirst("^[A-Z]{2,3}\\s*-\\s*", "").trim();
    }
}
