/*
 * Writes crash and playback-error reports as text files in a crashlogs folder under the app's
 * external files directory, and sends each report to a report server as a multipart POST on a
 * background thread. Static flags, the username and an optional SpeedTestHelper are shared by
 * every call. Their values when a report is written decide whether it is written, whether it is
 * uploaded and how its file is named. Crashes are captured only after install has run, while
 * playback errors are logged on demand and also copied, with a logcat dump, into the public
 * Downloads folder.
 */
package ltd.gats.gplay;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLogger {
    private static boolean isCrashLoggingEnabled = true; // default enabled
    private static boolean isAutoUploadEnabled = true;   // default enabled
    /**
     * Prefixes file names and appears in each report body. setUsername ignores null or blank names
     * and trims the rest, e.g. "  tv1 " becomes "tv1".
     */
    private static String username = "user";             // default username

    // SpeedTestHelper reference
    private static SpeedTestHelper speedTestHelper;

    public static void setSpeedTestHelper(SpeedTestHelper helper) {
        speedTestHelper = helper;
    }

    /**
     * Formats the last speed result to two decimals, e.g. 12.3 becomes "12.30 Mbps". With no
     * helper, or a result of zero or less, it returns "Unknown".
     */
    private static String getSpeedTestInfo() {
        if (speedTestHelper != null) {
            double mbps = speedTestHelper.getLastResult();
            if (mbps > 0) {
                return String.format(Locale.US, "%.2f Mbps", mbps);
            }
        }
        return "Unknown";
    }

    public static void setCrashLoggingEnabled(boolean enabled) { isCrashLoggingEnabled = enabled; }
    public static void setAutoUploadEnabled(boolean enabled) { isAutoUploadEnabled = enabled; }
    public static void setUsername(String name) {
        if (name != null && !name.trim().isEmpty()) username = name.trim();
    }

    /**
     * Replaces the default uncaught-exception handler for every thread. The previous handler is
     * not called, and the process ends with exit code 1 once the upload, when there is one, has
     * finished or 10 s have passed.
     */
    public static void install(final Context context) {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            File logFile = null;
            if (isCrashLoggingEnabled) {
                try {
                    // This is the same folder that logPlaybackError writes to and
                    // getLatestCrashLog reads, so it holds both kinds of report.
                    File dir = new File(context.getExternalFilesDir(null), "crashlogs");
                    if (!dir.exists()) dir.mkdirs();
                    String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    // The timestamp has whole-second precision, so two reports in the same second
                    // share a name, and append mode then adds the second report to the first file.
                    logFile = new File(dir, username + "_crash_" + time + ".txt");
                    FileWriter fw = new FileWriter(logFile, true);
                    PrintWriter pw = new PrintWriter(fw);
                    pw.println("App crashed at: " + new Date());
                    pw.println("Username: " + username);
                    pw.println("Thread: " + thread.getName());
                    pw.println("Internet speed at crash: " + getSpeedTestInfo());
                    throwable.printStackTrace(pw);
                    pw.close();
                    fw.close();
                } catch (Exception e) {
                    Log.e("CrashLogger", "Failed to write crash log", e);
                }
            }
            // The file must exist, so nothing is uploaded when logging is off or the file was
            // never created.
            if (isAutoUploadEnabled && logFile != null && logFile.exists()) {
                try {
                    // join returns as soon as the upload thread ends; an interrupted wait goes
                    // straight to exit.
                    uploadCrashLogAsync(context, logFile, username).join(10000);
                } catch (InterruptedException ignored) {}
            }
            System.exit(1);
        });
    }



    public static void logPlaybackError(final Context context, String errorDetails) {
        if (!isCrashLoggingEnabled) return;
        try {
            File dir = new File(context.getExternalFilesDir(null), "crashlogs");
            if (!dir.exists()) dir.mkdirs();
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileName = username + "_playback_error_" + time + ".txt";
            File logFile = new File(dir, fileName);
            FileWriter fw = new FileWriter(logFile, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.println("Playback error at: " + new Date());
            pw.println("Username: " + username);
            pw.println("Internet speed at error: " + getSpeedTestInfo());
            pw.println("Error details:");
            pw.println(errorDetails);
            pw.close();
            fw.close();

            // Save to Downloads as well
            String downloadsContent = "Playback error at: " + new Date()
                    + "\nUsername: " + username
                    + "\nInternet speed at error: " + getSpeedTestInfo()
                    + "\nError details:\n" + errorDetails
                    + "\n\n" + getLogcatDump();
            // The Downloads copy reuses the private file's name, but its body is built separately
            // and adds a full logcat dump that the uploaded file does not contain.
            saveLogToDownloads(context, fileName, downloadsContent);

            if (isAutoUploadEnabled) {
                // Unlike the crash path, the upload is not waited for, so this method can return
                // while the request is still running.
                uploadCrashLogAsync(context, logFile, username);
            }
        } catch (Exception e) {
            Log.e("CrashLogger", "Failed to write playback error log", e);
        }
    }

    /**
     * Runs the upload on a new thread, returned so the crash handler can wait for it. Failures are
     * only logged.
     */
    private static Thread uploadCrashLogAsync(final Context context, final File file, final String username) {
        Thread upload = new Thread(() -> {
            try {
                uploadCrashLog(file, username);
            } catch (Exception e) {
                Log.e("CrashLogger", "Upload failed", e);
            }
        });
        upload.start();
        return upload;
    }

    private static void uploadCrashLog(File file, String username) throws Exception {
        // A multipart boundary must not appear inside the parts; the current time makes it differ
        // for each request.
        String boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL("https://reports.example/appData/upload_report.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The body holds a username field, then the file's raw bytes as a text/plain file field,
        // then the closing boundary with two trailing dashes. Each part header ends with a blank
        // line, as multipart requires.
        DataOutputStream request = new DataOutputStream(conn.getOutputStream());

        // Write username part
        request.writeBytes("--" + boundary + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"username\"\r\n\r\n");
        request.write((username + "\r\n").getBytes("UTF-8"));

        // Write file part
        request.writeBytes("--" + boundary + "\r\n");
        request.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8"));
        request.writeBytes("Content-Type: text/plain\r\n");
        request.writeBytes("\r\n");

        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
            request.write(buffer, 0, bytesRead);
        }
        fileInputStream.close();

        request.writeBytes("\r\n");
        request.writeBytes("--" + boundary + "--\r\n");
        request.flush();
        request.close();

        // getInputStream throws for error statuses, so a failed reply surfaces as the exception
        // that uploadCrashLogAsync logs.
        int responseCode = conn.getResponseCode();

        StringBuilder response = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        Log.d("CrashLogger", "Crash log uploaded, response: " + responseCode + " " + response.toString());
    }

    public static String getLogcatDump() {
        StringBuilder log = new StringBuilder();
        try {
            // -d: dump and exit, -v time: show time
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            log.append("Could not read logcat: ").append(e.toString());
        }
        return log.toString();
    }

    public static void saveLogToDownloads(Context context, String filename, String content) {
        try {
            // Android 10 and later insert a new entry through MediaStore. Earlier versions write
            // the file directly, and FileOutputStream replaces any file of the same name there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10+ use MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream os = context.getContentResolver().openOutputStream(uri);
                    os.write(content.getBytes());
                    os.close();
                }
            } else {
                // For Android 9 and below
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) downloadsDir.mkdirs();
                File logFile = new File(downloadsDir, filename);
                FileOutputStream fos = new FileOutputStream(logFile);
                fos.write(content.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            Log.e("CrashLogger", "Failed to save log to Downloads", e);
        }
    }

    /**
     * Returns the report with the newest modification time, or null when the folder is missing or
     * empty. When times tie, the file listed first is kept.
     */
    public static File getLatestCrashLog(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "crashlogs");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return null;
        File latest = files[0];
        for (File file : files) {
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest;
    }
}
