/*
 * Keeps per-stream playback state in a private SharedPreferences file, storing each field under a
 * prefix joined to the full stream URL, and mirrors it to a remote HTTP endpoint. savePosition
 * writes locally, then posts the same fields as a form on a background AsyncTask.
 * syncFromServerAsync pulls a JSON list back and overwrites the matching local entries.
 * fetchLastSeenEpisodeInfoAsync returns one JSON object to its listener. The getters read single
 * fields with defaults, while clearPosition and cleanupOldEntries remove all eight keys of an
 * entry together. All members are static and the preferences file is the only shared state.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PlaybackHistoryManager {

    private static final String TAG = "PlaybackHistoryManager";
    private static final String PREFS_NAME = "PlaybackHistory";
    private static final String KEY_PREFIX_POS = "position_";
    private static final String KEY_PREFIX_TITLE = "title_";
    private static final String KEY_PREFIX_LAST = "last_";
    private static final String KEY_PREFIX_TYPE = "type_";
    private static final String KEY_PREFIX_SEASON = "season_";
    /**
     * This prefix is also the start of the next two prefixes; lookups use exact keys so they never
     * collide, but a startsWith scan on it would match all three.
     */
    private static final String KEY_PREFIX_EPISODE = "episode_";
    private static final String KEY_PREFIX_EPISODE_TITLE = "episode_title_";
    private static final String KEY_PREFIX_EPISODE_SERIESID = "episode_seriesid_";

    /**
     * Helper method to extract username from stream URL
     * Extracts {username} from URLs like: http://server:port/movie/{username}/{password}/{stream_id}.ext
     * and the same under /series/ for an episode
     */
    private static String extractUsernameFromUrl(String streamUrl) {
        if (streamUrl == null) return "";
        try {
            // Split URL by "/" and find the username part
            String[] parts = streamUrl.split("/");
            for (int i = 0; i < parts.length; i++) {
                // Look for the "movie" or "series" keyword
                if (parts[i].equals("movie") || parts[i].equals("series")) {
                    // Username is the next part after the content type
                    if (i + 1 < parts.length) {
                        return parts[i + 1];
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting username from URL", e);
        }
        return "";
    }

    /**
     * Speichert die aktuelle Wiedergabeposition inkl. Typdaten, auch Serienepisoden-ID, lokal und synchronisiert mit Server.
     */
    public static void savePosition(Context context, String username, String streamUrl, String title, long positionMs, String type, String season, String episode, String episodeTitle, String episodeSeriesId) {
        try {
            // Without a URL there is no key to store under, so nothing is saved and nothing is
            // sent.
            if (streamUrl == null || streamUrl.isEmpty()) return;
            if (title == null) title = "";
            // The derived username is used only for the server sync; local keys depend on the URL
            // alone.
            if ((username == null || username.trim().isEmpty())) {
                username = extractUsernameFromUrl(streamUrl);
            }
            // Only null is replaced; any other string, including an empty one, is stored and sent
            // as given.
            if (type == null) type = "movie"; // default

            // Lokal speichern
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(KEY_PREFIX_POS + streamUrl, positionMs);
            e.putString(KEY_PREFIX_TITLE + streamUrl, title);
            // This timestamp is what cleanupOldEntries compares to find the oldest entry.
            e.putLong(KEY_PREFIX_LAST + streamUrl, System.currentTimeMillis());
            e.putString(KEY_PREFIX_TYPE + streamUrl, type);

            // Series fields are written only for "series"; saving the same URL later as a movie
            // leaves earlier series fields in place.
            if ("series".equals(type)) {
                e.putString(KEY_PREFIX_SEASON + streamUrl, season == null ? "" : season);
                e.putString(KEY_PREFIX_EPISODE + streamUrl, episode == null ? "" : episode);
                e.putString(KEY_PREFIX_EPISODE_TITLE + streamUrl, episodeTitle == null ? "" : episodeTitle);
                e.putString(KEY_PREFIX_EPISODE_SERIESID + streamUrl, episodeSeriesId == null ? "" : episodeSeriesId);
            }
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so the getters see the new values immediately.
            e.apply();

            // The raw, possibly null, series arguments are passed on; the sync task substitutes
            // empty strings itself.
            syncToServerAsync(username, streamUrl, title, positionMs, type, season, episode, episodeTitle, episodeSeriesId);
        } catch (Exception e) {
            // Failures are only logged; callers get no signal that saving or syncing failed.
            Log.e(TAG, "savePosition failed", e);
        }
    }
    // Überladungen mit weniger Parametern:
    public static void savePosition(Context context, String username, String streamUrl, String title, long positionMs, String type, String season, String episode, String episodeTitle) {
        // The shorter overloads fill the missing trailing arguments with null, and the
        // five-argument one fixes the type to "movie".
        savePosition(context, username, streamUrl, title, positionMs, type, season, episode, episodeTitle, null);
    }
    public static void savePosition(Context context, String username, String streamUrl, String title, long positionMs) {
        savePosition(context, username, streamUrl, title, positionMs, "movie", null, null, null, null);
    }
    public static void savePosition(Context context, String username, String streamUrl, String title, long positionMs, String type) {
        savePosition(context, username, streamUrl, title, positionMs, type, null, null, null, null);
    }
    public static void savePosition(Context context, String username, String streamUrl, String title, long positionMs, String type, String season, String episode) {
        savePosition(context, username, streamUrl, title, positionMs, type, season, episode, null, null);
    }

    // GETTER

    public static long getPosition(Context context, String streamUrl) {
        // A missing entry reads as 0, so playback starts from the beginning.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_PREFIX_POS + streamUrl, 0);
    }
    public static String getTitle(Context context, String streamUrl) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_TITLE + streamUrl, "");
    }
    public static String getType(Context context, String streamUrl) {
        // Defaults to "movie" for URLs that were never saved as well.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_TYPE + streamUrl, "movie");
    }
    public static String getSeason(Context context, String streamUrl) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_SEASON + streamUrl, "");
    }
    public static String getEpisode(Context context, String streamUrl) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_EPISODE + streamUrl, "");
    }
    public static String getEpisodeTitle(Context context, String streamUrl) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_EPISODE_TITLE + streamUrl, "");
    }
    public static String getEpisodeSeriesId(Context context, String streamUrl) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFIX_EPISODE_SERIESID + streamUrl, "");
    }

    public static void clearPosition(Context context, String streamUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // All eight keys are removed even for movies; removing keys that were never written has no
        // effect.
        prefs.edit()
                .remove(KEY_PREFIX_POS + streamUrl)
                .remove(KEY_PREFIX_TITLE + streamUrl)
                .remove(KEY_PREFIX_LAST + streamUrl)
                .remove(KEY_PREFIX_TYPE + streamUrl)
                .remove(KEY_PREFIX_SEASON + streamUrl)
                .remove(KEY_PREFIX_EPISODE + streamUrl)
                .remove(KEY_PREFIX_EPISODE_TITLE + streamUrl)
                .remove(KEY_PREFIX_EPISODE_SERIESID + streamUrl)
                .apply();
    }

    public static void clearAll(Context context) {
        // Clears only the local file; nothing is sent to the server.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    // Synch mit Server
    private static void syncToServerAsync(String username, String streamUrl, String title, long posMs, String type, String season, String episode, String episodeTitle, String episodeSeriesId) {
        // The work runs on AsyncTask's background thread and there is no onPostExecute, so the
        // outcome is visible only in the log.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String apiUrl = "https://media-sync.example/appData/playback_history.php";
                    StringBuilder postData = new StringBuilder();
                    // Each value is form-encoded, so a title such as "A & B" is sent as "A+%26+B"
                    // and cannot break the field list.
                    postData.append("username=").append(java.net.URLEncoder.encode(username == null ? "" : username, "UTF-8"));
                    postData.append("&stream_url=").append(java.net.URLEncoder.encode(streamUrl == null ? "" : streamUrl, "UTF-8"));
                    postData.append("&stream_title=").append(java.net.URLEncoder.encode(title == null ? "" : title, "UTF-8"));
                    postData.append("&last_position_ms=").append(posMs);
                    // A null type is sent as "movie", matching the local default.
                    postData.append("&stream_type=").append(java.net.URLEncoder.encode(type == null ? "movie" : type, "UTF-8"));

                    if ("series".equals(type)) {
                        postData.append("&season=").append(season == null ? "" : java.net.URLEncoder.encode(season, "UTF-8"));
                        postData.append("&episode=").append(episode == null ? "" : java.net.URLEncoder.encode(episode, "UTF-8"));
                        postData.append("&episode_title=").append(episodeTitle == null ? "" : java.net.URLEncoder.encode(episodeTitle, "UTF-8"));
                        postData.append("&episode_series_id=").append(episodeSeriesId == null ? "" : java.net.URLEncoder.encode(episodeSeriesId, "UTF-8"));
                    }
                    postData.append("&action=save");

                    java.net.URL url = new java.net.URL(apiUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(postData.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // Statuses 200 to 399 read the normal body and others the error body; either
                    // way the text is only logged, and there is no retry.
                    int code = conn.getResponseCode();
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                            (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream()));
                    StringBuilder resp = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) resp.append(line);
                    in.close();
                    Log.d(TAG, "Playback syncToServerAsync response: " + resp.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Playback sync error", e);
                }
                return null;
            }
        }.execute();
    }

    public interface OnHistorySyncListener {
        void onSyncComplete(boolean successful);
    }
    public static void syncFromServerAsync(final Context ctx, final String username, final OnHistorySyncListener listener) {
        // A blank username returns at once without calling the listener.
        if (username == null || username.trim().isEmpty()) return;
        new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    String apiUrl = "https://media-sync.example/appData/playback_history.php?action=get&username=" + java.net.URLEncoder.encode(username, "UTF-8");
                    java.net.URL url = new java.net.URL(apiUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(8000);
                    int code = conn.getResponseCode();
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                            (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream()));
                    StringBuilder json = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) json.append(line);
                    in.close();
                    String response = json.toString().trim();
                    Log.d(TAG, "Playback syncFromServerAsync response: " + response);
                    // The reply must be a JSON object with success true and a data array; anything
                    // else, or a parse error, leads to false.
                    org.json.JSONObject root = new org.json.JSONObject(response);
                    if (root.optBoolean("success", false) && root.has("data")) {
                        org.json.JSONArray arr = root.optJSONArray("data");
                        if (arr != null) {
                            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = prefs.edit();
                            for (int i = 0; i < arr.length(); i++) {
                                org.json.JSONObject obj = arr.optJSONObject(i);
                                if (obj == null) continue;
                                String surl = obj.optString("stream_url", "");
                                String title = obj.optString("stream_title", "");
                                long lastPosMs = obj.optLong("last_position_ms", 0);
                                String type = obj.optString("stream_type", "movie");
                                String season = obj.optString("season", "");
                                String episode = obj.optString("episode", "");
                                String episodeTitle = obj.optString("episode_title", "");
                                String episodeSeriesId = obj.optString("episode_series_id", "");
                                // Rows without a URL or with position 0 are skipped; all others
                                // overwrite the local entry for that URL unconditionally, and
                                // their access time is set to now.
                                if (!surl.isEmpty() && lastPosMs > 0) {
                                    e.putLong(KEY_PREFIX_POS + surl, lastPosMs);
                                    e.putString(KEY_PREFIX_TITLE + surl, title);
                                    e.putLong(KEY_PREFIX_LAST + surl, System.currentTimeMillis());
                                    e.putString(KEY_PREFIX_TYPE + surl, type);
                                    if ("series".equals(type)) {
                                        e.putString(KEY_PREFIX_SEASON + surl, season);
                                        e.putString(KEY_PREFIX_EPISODE + surl, episode);
                                        e.putString(KEY_PREFIX_EPISODE_TITLE + surl, episodeTitle);
                                        e.putString(KEY_PREFIX_EPISODE_SERIESID + surl, episodeSeriesId);
                                    }
                                }
                            }
                            // One apply commits the whole batch together.
                            e.apply();
                            // True even when the data array is empty.
                            return true;
                        }
                    } else {
                        Log.e(TAG, "Download history server error: " + root.optString("error", "Unknown error"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Download history error", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, so the listener may touch UI.
                if (listener != null) listener.onSyncComplete(result);
            }
        }.execute();
    }
    public interface LastSeenEpisodeListener {
        void onResult(org.json.JSONObject episodeData); // null if nothing was returned or the request failed
    }
    public static void fetchLastSeenEpisodeInfoAsync(
            final Context context,
            final String username,
            final String seriesId,
            final LastSeenEpisodeListener listener) {
        // A null username or seriesId makes URLEncoder throw, which is caught and delivers null to
        // the listener.
        new android.os.AsyncTask<Void, Void, org.json.JSONObject>() {
            @Override
            protected org.json.JSONObject doInBackground(Void... voids) {
                try {
                    String urlString = "https://media-sync.example/appData/episode_lastseen.php?username="
                            + java.net.URLEncoder.encode(username, "UTF-8")
                            + "&series_id=" + java.net.URLEncoder.encode(seriesId, "UTF-8");
                    java.net.URL url = new java.net.URL(urlString);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(8000);
                    int code = conn.getResponseCode();
                    java.io.BufferedReader in = new java.io.BufferedReader(
                            new java.io.InputStreamReader((code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream()));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = in.readLine()) != null) sb.append(line);
                    in.close();
                    org.json.JSONObject json = new org.json.JSONObject(sb.toString().trim());
                    // data must be a JSON object here; any other value makes getJSONObject throw,
                    // which the catch turns into null.
                    if (json.optBoolean("success") && json.has("data")) {
                        return json.getJSONObject("data");
                    } else {
                        return null;
                    }
                } catch(Exception e) {
                    Log.e(TAG, "fetchLastSeenEpisodeInfoAsync error", e);
                    return null;
                }
            }
            @Override
            protected void onPostExecute(org.json.JSONObject result) {
                if(listener != null) listener.onResult(result);
            }
        }.execute();
    }
    /**
     * Counts entries by their position keys and picks the one with the smallest access time; an
     * entry with no time reads as 0 and is picked first. Example: with maxEntries 100 and 103
     * entries, one call leaves 102, so three calls are needed to reach the limit.
     */
    public static void cleanupOldEntries(Context context, int maxEntries) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        java.util.Map<String, ?> all = prefs.getAll();
        int positionCount = 0;
        long oldestTime = System.currentTimeMillis();
        String oldestKey = null;
        for (String key : all.keySet()) {
            if (key.startsWith(KEY_PREFIX_POS)) {
                positionCount++;
                String urlKey = key.substring(KEY_PREFIX_POS.length());
                long lastAccess = prefs.getLong(KEY_PREFIX_LAST + urlKey, 0);
                if (lastAccess < oldestTime) {
                    oldestTime = lastAccess;
                    oldestKey = key;
                }
            }
        }
        // Only the single oldest entry is removed per call
        if (positionCount > maxEntries && oldestKey != null) {
            String urlKey = oldestKey.substring(KEY_PREFIX_POS.length());
            editor.remove(KEY_PREFIX_POS + urlKey);
            editor.remove(KEY_PREFIX_TITLE + urlKey);
            editor.remove(KEY_PREFIX_LAST + urlKey);
            editor.remove(KEY_PREFIX_TYPE + urlKey);
            editor.remove(KEY_PREFIX_SEASON + urlKey);
            editor.remove(KEY_PREFIX_EPISODE + urlKey);
            editor.remove(KEY_PREFIX_EPISODE_TITLE + urlKey);
            editor.remove(KEY_PREFIX_EPISODE_SERIESID + urlKey);
            editor.apply();
        }
    }
}
