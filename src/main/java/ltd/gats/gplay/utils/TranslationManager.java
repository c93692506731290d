/*
 * Holds UI strings as a table from language code to key to text, and picks from it by the current
 * language. The constructor restores the chosen language and the last cached table from private
 * preferences. downloadAndParse fetches a CSV on a background thread and parses it; only if at
 * least one language comes out does it swap in the whole table and cache it as JSON. t() tries the
 * current language, then "eng", then returns the key itself. savePrefs always writes the language
 * and the whole table together, so setLanguage also rewrites the cached JSON.
 */
package ltd.gats.gplay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TranslationManager {
    private static final String TAG = "TranslationManager";
    private static final String PREFS_NAME = "TranslationPrefs";
    private static final String PREF_JSON = "translation_json";
    private static final String PREF_VERSION = "translation_version";
    private static final String PREF_LANG = "selected_language";
    /**
     * Created on the first getInstance call and kept in this static field after that.
     */
    private static TranslationManager instance;

    /**
     * Volatile so a table assigned on the download thread is seen by threads calling t(); a
     * download swaps in a new map rather than editing this one.
     */
    private volatile Map<String, Map<String, String>> translations = new HashMap<>();
    private String currentLanguage = "eng";
    private Context appContext;
    private String version = "1";

    private TranslationManager(Context context) {
        // Keeping the application context means the long-lived singleton holds no reference to a
        // short-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        loadPrefs();
    }

    public static TranslationManager getInstance(Context context) {
        // The context argument only matters on the first call; later calls return the existing
        // instance whatever context they pass.
        if (instance == null) {
            instance = new TranslationManager(context);
        }
        return instance;
    }

    // Dil değiştirme
    public void setLanguage(String lang) {
        Log.d(TAG, "Setting language to: " + lang);
        // Any code is accepted; a code missing from the table makes t() fall back to eng for every
        // key.
        currentLanguage = lang;
        savePrefs();
    }

    public String getLanguage() { return currentLanguage; }

    // Çeviri alma
    public String t(String key) {
        Map<String, String> langMap = translations.get(currentLanguage);
        // Testing containsKey rather than null means an empty cell from the CSV is returned as an
        // empty string instead of falling back, e.g. a blank tur cell for "ok" gives "".
        if (langMap != null && langMap.containsKey(key)) {
            Log.d(TAG, "t('" + key + "') = [" + currentLanguage + "] " + langMap.get(key));
            return langMap.get(key);
        }
        // Varsayılan olarak İngilizce fallback
        Map<String, String> eng = translations.get("eng");
        if (eng != null && eng.containsKey(key)) {
            Log.d(TAG, "t('" + key + "') = [eng fallback] " + eng.get(key));
            return eng.get(key);
        }
        Log.w(TAG, "Missing translation for key: " + key);
        // For a key absent from both tables the key itself is shown, e.g. t("menu_live") returns
        // "menu_live".
        return key; // yoksa key'i döndür
    }

    public void downloadAndParse(String url, Runnable onSuccess, Runnable onFailure) {
        Log.d(TAG, "Starting download from: " + url);
        // Network work runs on a new thread, and both callbacks run on that same thread, so they
        // must hand any UI changes to the main thread themselves.
        new Thread(() -> {
            try {
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                // Five seconds each to connect and to read; a timeout throws and ends in onFailure
                // through the catch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                Log.d(TAG, "HTTP Response: " + code);
                // Only status 200 is accepted; any other code, other 2xx included, counts as a
                // failure and keeps the current table.
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder csv = new StringBuilder();
                    String line;
                    int lines = 0;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips CR and LF, so CRLF files are rejoined with plain
                        // newlines, which parseCSV splits on.
                        csv.append(line).append('\n');
                        lines++;
                    }
                    reader.close();
                    Log.d(TAG, "Downloaded translation file (" + csv.length() + " bytes, " + lines + " lines)");
                    Map<String, Map<String, String>> parsed = parseCSV(csv.toString());
                    Log.d(TAG, "Parsed translations: " + parsed.keySet());
                    // An empty result, such as a file with only a header line, leaves the old
                    // table and its cache untouched.
                    if (!parsed.isEmpty()) {
                        translations = parsed;
                        savePrefs();
                        Log.d(TAG, "Translations updated and saved to prefs.");
                        // onSuccess runs after the new table is live and its save has been queued
                        // by apply().
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        Log.e(TAG, "Parsed translations EMPTY!");
                        if (onFailure != null) onFailure.run();
                    }
                } else {
                    Log.e(TAG, "Download failed! HTTP code: " + code);
                    if (onFailure != null) onFailure.run();
                }
            } catch (Exception e) {
                Log.e(TAG, "Download/parse translation error", e);
                if (onFailure != null) onFailure.run();
            }
        }).start();
    }

    /**
     * Expects a header line whose first column is ignored and whose other columns name languages,
     * then one row per key. Cells are split on every comma with no quoting, so a value cannot hold
     * a comma.
     */
    private Map<String, Map<String, String>> parseCSV(String csv) {
        Map<String, Map<String, String>> result = new HashMap<>();
        String[] lines = csv.split("\n");
        if (lines.length < 2) {
            Log.e(TAG, "CSV parse error: Not enough lines");
            return result;
        }
        // The header split drops trailing empty columns, while rows keep theirs through the -1
        // limit, so an empty last cell still stores an empty string.
        String[] header = lines[0].trim().split(",");
        Log.d(TAG, "CSV headers: " + Arrays.toString(header));
        for (int i = 1; i < lines.length; ++i) {
            String[] parts = lines[i].trim().split(",", -1);
            // Blank lines and lines without a comma give fewer than two parts and are skipped.
            if (parts.length < 2) {
                Log.w(TAG, "Skipping short line: " + Arrays.toString(parts));
                continue;
            }
            String key = parts[0].trim();
            // Only columns present in both the header and the row are stored. With header
            // "key,eng,tur" and row "hello,Hello", eng gets hello=Hello and tur gets nothing, so
            // t() falls back to eng. A key repeated in a later row overwrites the earlier value.
            for (int j = 1; j < header.length && j < parts.length; ++j) {
                String lang = header[j].trim();
                String value = parts[j].trim();
                if (!result.containsKey(lang)) result.put(lang, new HashMap<>());
                result.get(lang).put(key, value);
            }
        }
        Log.d(TAG, "CSV parsed. Languages found: " + result.keySet());
        return result;
    }

    private void savePrefs() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PREF_LANG, currentLanguage);
        try {
            // JSONObject turns the nested maps into nested objects, the form loadPrefs reads back.
            JSONObject o = new JSONObject(translations);
            ed.putString(PREF_JSON, o.toString());
            Log.d(TAG, "Saved translations JSON to prefs. Size=" + o.toString().length());
        } catch (Exception e) {
            Log.e(TAG, "Error serializing translations for prefs", e);
        }
        ed.apply();
    }

    /**
     * Runs only from the constructor, before any download can replace the table.
     */
    private void loadPrefs() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        currentLanguage = prefs.getString(PREF_LANG, "eng");
        String json = prefs.getString(PREF_JSON, null);
        Log.d(TAG, "Loaded language from prefs: " + currentLanguage);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                // Languages are added one at a time, so an exception partway leaves those read
                // before it in the table.
                translations.clear();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String lang = it.next();
                    JSONObject lo = o.getJSONObject(lang);
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> keys = lo.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        String v = lo.getString(k);
                        map.put(k, v);
                    }
                    translations.put(lang, map);
                }
                Log.d(TAG, "Loaded translations from prefs for languages: " + translations.keySet());
            } catch (Exception e) {
                Log.e(TAG, "Translation cache parse error", e);
            }
        } else {
            Log.d(TAG, "No translation JSON found in prefs.");
        }
    }
}
