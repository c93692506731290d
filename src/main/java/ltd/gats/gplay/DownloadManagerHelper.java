package ltd.gats.gplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * DownloadManagerHelper: Utility for managing download items, file storage, and metadata syncing.
 * 
 * - Checks both JSON (SharedPreferences) and internal/external/public directories for file recovery.
 * - Cleans up expired downloads to prevent disk waste.
 * - Logs what files are recovered or missing for easier troubleshooting.
 */
public class DownloadManagerHelper {

    private static final String TAG = "DownloadManagerHelper";

    private static final String PREFS_NAME = "GPlayPrefs";
    private static final String KEY_DOWNLOADS = "downloads_json";

    /**
     * Gets all directories where downloads might be stored (internal, external, public).
     */
    public static List<File> getAllDownloadDirs(Context context) {
        // Order sets lookup priority: app-internal first, then app-external, then the legacy GPlay
        // folder and the shared Downloads folder. The optional folders are added only when
        // present.
        List<File> dirs = new ArrayList<>();
        // Internal app-private files
        dirs.add(new File(context.getFilesDir(), "downloads"));
        // App dedicated external files (does not require permission)
        File externalDownloads = context.getExternalFilesDir("downloads");
        if (externalDownloads != null) dirs.add(externalDownloads);
        // Public Downloads/GPlay legacy
        File oldPublicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GPlay");
        if (oldPublicDir.exists()) dirs.add(oldPublicDir);
        // Public Downloads (shared)
        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (publicDownloads.exists()) dirs.add(publicDownloads);
        return dirs;
    }

    /**
     * Loads all known download items.
     * - JSON is always canonical for metadata.
     * - Scans ALL relevant directories for orphaned files and recovers them.
     * - Never adds files to JSON.
     */
    public static List<DownloadItem> getAllDownloads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Keyed by file path, so an entry appears once. Insertion order keeps JSON items first and
        // recovered files after them in the returned list.
        Map<String, DownloadItem> fileToItem = new LinkedHashMap<>();
        Set<String> missingFiles = new HashSet<>();
        Set<String> recoveredFiles = new HashSet<>();

        // 1. Load JSON (canonical)
        try {
            // A missing key reads as an empty array, so a first run yields no JSON items.
            String jsonStr = prefs.getString(KEY_DOWNLOADS, "[]");
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                DownloadItem item = DownloadItem.fromJson(array.getJSONObject(i));
                // Entries without a file path are dropped here, so the next save leaves them out
                // of prefs.
                if (item != null && item.filePath != null && !item.filePath.isEmpty()) {
                    File file = new File(item.filePath);
                    if (file.exists()) {
                        item.status = DownloadItem.STATUS_OK;
                        fileToItem.put(item.filePath, item);
                        Log.d(TAG, "[getAllDownloads] Found in prefs & on disk: " + item.filePath);
                    } else {
                        // Logged as 'Missing'. The entry stays in the list so it can still be
                        // shown.
                        item.status = DownloadItem.STATUS_MISSING;
                        fileToItem.put(item.filePath, item);
                        missingFiles.add(item.filePath);
                        Log.w(TAG, "[getAllDownloads] Missing on disk: " + item.filePath + " (shows as 'Missing')");
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the JSON loop. Items read before it are kept, and the directory
            // scan below still runs.
            Log.e(TAG, "[getAllDownloads] Error loading download metadata", e);
        }

        // 2. Scan ALL relevant directories for orphaned files
        for (File dir : getAllDownloadDirs(context)) {
            // Only the top level of each folder is listed; subfolders are not searched.
            if (dir == null || !dir.exists() || !dir.isDirectory()) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile()) {
                    String path = file.getAbsolutePath();
                    // Matching is by exact path string. A JSON path stored in a different form
                    // than the absolute path makes the file appear a second time.
                    if (!fileToItem.containsKey(path)) {
                        DownloadItem recovered = DownloadItem.fromRecoveredFile(file);
                        recoveredFiles.add(path);
                        fileToItem.put(path, recovered);
                        Log.d(TAG, "[getAllDownloads] Recovered orphan file: " + path);
                    }
                }
            }
        }

        // 3. Logging summary
        // Entries that came from prefs are the total minus the recovered ones.
        Log.d(TAG, "[getAllDownloads] In prefs: " + (fileToItem.size() - recoveredFiles.size()));
        Log.d(TAG, "[getAllDownloads] Recovered files: " + recoveredFiles.size());
        Log.d(TAG, "[getAllDownloads] Missing files: " + missingFiles.size());
        Log.d(TAG, "[getAllDownloads] Returning list size: " + fileToItem.size());
        return new ArrayList<>(fileToItem.values());
    }



    /**
     * Returns the expected internal download file location.
     */
    public static File getDownloadTargetFile(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "downloads");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Upsert a DownloadItem into SharedPreferences (insert or update)
     */
    public static void saveDownload(Context context, DownloadItem newItem) {
        // This list includes recovered orphan files, so saving also writes them into prefs.
        List<DownloadItem> items = getAllDownloads(context);
        boolean updated = false;
        for (int i = 0; i < items.size(); i++) {
            DownloadItem old = items.get(i);
            // The match is on filePath. A new item with a null path never matches and is always
            // appended.
            if (old.filePath != null && old.filePath.equals(newItem.filePath)) {
                // If new posterUrl is missing/empty, keep old posterUrl
                if ((newItem.posterUrl == null || newItem.posterUrl.isEmpty()) && old.posterUrl != null) {
                    newItem.posterUrl = old.posterUrl;
                }
                items.set(i, newItem);
                updated = true;
                break;
            }
        }
        if (!updated) items.add(newItem);
        try {
            JSONArray array = new JSONArray();
            for (DownloadItem item : items) {
                array.put(item.toJson());
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DOWNLOADS, array.toString());
            // apply() writes to disk in the background, but the in-memory value changes at once,
            // so the next read sees it.
            editor.apply();
            Log.d(TAG, "Updated download metadata for: " + newItem.fileName);
        } catch (Exception e) {
            Log.e(TAG, "saveDownload error", e);
        }
    }

    /**
     * Deletes a downloaded file from storage (and logs if not found), then removes its metadata.
     * Looks for file by filePath first, then falls back to filename in target dir.
     */
    public static boolean deleteDownloadedFile(Context context, String fileName) {
        boolean deleted = false;
        File file = null;
        if (fileName != null) {
            // The argument is tried as a path first. A bare name falls back to the internal
            // downloads folder, which this call creates if absent.
            file = new File(fileName);  // Try exact filePath first
            if (!file.exists()) {
                file = getDownloadTargetFile(context, fileName); // fallback: just file name
            }
            deleted = file.exists() && file.delete();
            if (deleted)
                Log.d(TAG, "Deleted file: " + file.getAbsolutePath());
            else
                Log.w(TAG, "Delete failed: " + fileName);
        }
        // Metadata is removed even when the file was not found or could not be deleted.
        removeDownload(context, fileName);
        return deleted;
    }

    /** Removes a download metadata entry from SharedPreferences, does NOT delete the file. */
    public static void removeDownload(Context context, String fileName) {
        List<DownloadItem> items = getAllDownloads(context);
        boolean removed = false;
        // Walking backwards lets remove(i) run without skipping the next element. Every entry
        // whose path or name matches is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            DownloadItem item = items.get(i);
            // Remove the entry if the argument matches its filePath or fileName
            if ((item.filePath != null && item.filePath.equals(fileName)) || (item.fileName != null && item.fileName.equals(fileName))) {
                Log.d(TAG, "Removing metadata for: " + fileName);
                items.remove(i);
                removed = true;
            }
        }
        // Prefs are rewritten only on a match. When they are, recovered orphans are written along
        // with the rest.
        if (removed) {
            try {
                JSONArray array = new JSONArray();
                for (DownloadItem item : items) array.put(item.toJson());
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(KEY_DOWNLOADS, array.toString()).apply();
            } catch (Exception e) {
                Log.e(TAG, "removeDownload error", e);
            }
        }
        // NOTE: Use deleteDownloadedFile() if you want to delete file.
    }

    /**
     * Returns the file size in bytes for a downloaded item.
     */
    public static long getDownloadedFileSize(Context context, String fileName) {
        // -1 is returned for null input, a missing file or an error, and is never a real size.
        if (fileName == null) return -1;
        
        try {
            File file = null;
            
            // Try different possible file locations
            if (fileName.startsWith("/")) {
                // It's already a full path
                file = new File(fileName);
            } else {
                // It's just a filename, check internal storage first
                file = new File(context.getFilesDir(), "downloads/" + fileName);
                if (!file.exists()) {
                    // Check external storage
                    File externalDir = context.getExternalFilesDir("downloads");
                    if (externalDir != null) {
                        file = new File(externalDir, fileName);
                        if (!file.exists()) {
                            file = new File(context.getFilesDir(), "downloads/" + fileName);
                        }
                    }
                }
            }
            
            if (file != null && file.exists()) {
                long size = file.length();
                Log.d(TAG, "File size for " + file.getAbsolutePath() + ": " + size + " bytes");
                return size;
            } else {
                Log.w(TAG, "File not found for size check: " + fileName);
                return -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking file size for: " + fileName, e);
            return -1;
        }
    }

    /** Deletes all expired downloads per threshold. */
    public static void cleanupExpiredDownloads(Context context, long expiryPeriodMillis) {
        Log.d(TAG, "Running cleanupExpiredDownloads...");
        List<DownloadItem> items = getAllDownloads(context);
        boolean removedAny = false;
        // Iterates a copy because each deletion re-reads and rewrites the stored list.
        List<DownloadItem> snapshot = new ArrayList<>(items);
        for (DownloadItem item : snapshot) {
            if (item.isExpired(expiryPeriodMillis)) {
                Log.d(TAG, "Deleting expired download: " + item.title + " (" + item.filePath + ")");
                // The path is passed where known, as DownloadsActivity does, so the file is found
                // wherever it lies. All entries sharing the name are removed.
                deleteDownloadedFile(context, item.filePath != null ? item.filePath : item.fileName);
                removeDownload(context, item.fileName);
                removedAny = true;
            }
        }
        if (removedAny)
            Log.d(TAG, "Expired downloads cleaned up.");
        else Log.d(TAG, "No expired downloads found.");
    }

}
