/*
 * Records one downloaded file: its name and optional path, title, type, poster URL, download and
 * expiry times in seconds, and a status code. Items round-trip through JSON under the keys
 * filename, filepath, title, type, downloaded_at, expires_at and poster_url. Optional fields that
 * are absent are left out on write and read back as null. fromRecoveredFile builds an item from a
 * file found on storage, and isExpired checks both the item's own expiry and one passed in by the
 * caller.
 */
package ltd.gats.gplay;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class DownloadItem {

    // Download status constants
    public static final int STATUS_OK       = 0;  // Normal download
    public static final int STATUS_RECOVERED = 1; // Recovered from storage scan
    public static final int STATUS_MISSING  = 2;  // File missing from storage
    public static final int STATUS_CANCELLED = 3; // Cancelled

    private static final String TAG = "DownloadItem";

    public String fileName;
    public String filePath;   // may be null
    public String title;
    public String type;
    public long   downloadedAt;
    public long   expiresAt;
    public String posterUrl;
    /**
     * In this class only fromRecoveredFile changes the status. JSON does not carry it, so items
     * read back by fromJson are STATUS_OK.
     */
    public int    status = STATUS_OK;

    public DownloadItem(String fileName, String filePath, String title, String type, long downloadedAt, long expiresAt, String posterUrl) {
        this.fileName     = fileName;
        this.filePath     = filePath;
        this.title        = title;
        this.type         = type;
        this.downloadedAt = downloadedAt;
        this.expiresAt    = expiresAt;
        this.posterUrl    = posterUrl;
    }

    /**
     * Leaves both the path and the poster URL null; the next constructor leaves only the poster
     * URL null.
     */
    public DownloadItem(String fileName, String title, String type, long downloadedAt, long expiresAt) {
        this(fileName, null, title, type, downloadedAt, expiresAt, null);
    }

    public DownloadItem(String fileName, String filePath, String title, String type, long downloadedAt, long expiresAt) {
        this(fileName, filePath, title, type, downloadedAt, expiresAt, null);
    }

    /** Create a recovered item from a found file on storage */
    public static DownloadItem fromRecoveredFile(File file) {
        // Use the filename as title
        DownloadItem item = new DownloadItem(
                file.getName(),
                file.getAbsolutePath(),
                file.getName(),
                "movie",
                file.lastModified() / 1000,
                0,
                null
        );
        // Recovered items get type movie, the file's modified time converted from milliseconds to
        // seconds, e.g. 1700000000123 becomes 1700000000, and an expiresAt of 0, which isExpired
        // treats as no expiry of their own.
        item.status = STATUS_RECOVERED;
        return item;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // A null string field is written as "", and a null type as "movie", so fromJson reads
            // these fields back as empty values rather than nulls.
            o.put("filename",      fileName   != null ? fileName  : "");
            if (filePath != null) o.put("filepath", filePath);
            o.put("title",         title      != null ? title     : "");
            o.put("type",          type       != null ? type      : "movie");
            o.put("downloaded_at", downloadedAt);
            o.put("expires_at",    expiresAt);
            if (posterUrl != null && !posterUrl.isEmpty()) o.put("poster_url", posterUrl);
        } catch (Exception e) {
            Log.e(TAG, "toJson error", e);
        }
        return o;
    }

    public static DownloadItem fromJson(JSONObject o) {
        try {
            String fileName     = o.optString("filename", "");
            // has() separates a missing key from a present one, so a path or poster that is absent
            // from the JSON stays null instead of becoming "".
            String filePath     = o.has("filepath") ? o.optString("filepath", null) : null;
            String title        = o.optString("title", "");
            String type         = o.optString("type", "movie");
            long   downloadedAt = o.optLong("downloaded_at", 0);
            long   expiresAt    = o.optLong("expires_at", 0);
            String posterUrl    = o.has("poster_url") ? o.optString("poster_url", null) : null;
            return new DownloadItem(fileName, filePath, title, type, downloadedAt, expiresAt, posterUrl);
        } catch (Exception e) {
            Log.e(TAG, "fromJson error", e);
            return null;
        }
    }

    public boolean isExpired(long expiryTime) {
        // Both limits are seconds since the epoch, and a value of zero or less turns that limit
        // off. E.g. with expiresAt 0 and expiryTime 1000, the item is expired once the clock
        // reaches 1000 s.
        long nowSecs = System.currentTimeMillis() / 1000L;
        // Expired once the item's own expiry or the given expiry time (seconds) has passed
        return (expiresAt > 0 && nowSecs >= expiresAt) || (expiryTime > 0 && nowSecs >= expiryTime);
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", downloadedAt=" + downloadedAt +
                ", expiresAt=" + expiresAt +
                ", posterUrl='" + posterUrl + '\'' +
                '}';
    }
}
