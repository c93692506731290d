/*
 * Downloads a URL into a file with OkHttp's asynchronous calls, resuming from the file's current
 * length through a Range header. Timeouts and connection failures schedule a new attempt 3.5 s
 * later, up to five retries. Each listener callback is posted to a Handler bound to the
 * constructing thread. Pending retries carry retryToken so a new download can drop them. The
 * cancel flag is checked before each attempt, in both callbacks and after each buffer read, and
 * cancel() also aborts runningCall. The flag and runningCall are shared by all calls, so one
 * instance serves one download at a time.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader {

    public interface Listener {
        /**
         * speedMbps is in megabits per second; eta is in milliseconds or -1 when it cannot be
         * computed; total is -1 when the server gives no length.
         */
        void onProgress(long downloaded, long total, float speedMbps, long eta);

        void onSuccess(File file);

        /**
         * willRetry true means another attempt has already been scheduled on the handler.
         */
        void onFailure(Exception e, boolean willRetry);

        void onCancelled();
    }

    private static final String TAG = "OkHttpDownloader";
    private static final int BUFFER_SIZE = 16384;
    private static final int MAX_RETRY = 5;
    private static final int RETRY_DELAY = 3500;

    private final OkHttpClient client;
    private final Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the downloader, so
     * all listener methods run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Written from the caller's thread and read on OkHttp's worker threads, hence atomic.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final Object retryToken = new Object();
    /**
     * Replaced on every attempt, so cancel() can only abort the most recent request.
     */
    private Call runningCall;

    public OkHttpDownloader(Context context) {
        this.context = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
    }

    public void download(String downloadUrl, File destination, Listener listener) {
        // A retry of an earlier, cancelled download may still wait here: it is dropped before the
        // cancel flag is reset.
        uiHandler.removeCallbacksAndMessages(retryToken);
        isCancelled.set(false);
        downloadWithRetry(downloadUrl, destination, 0, listener);
    }

    public void cancel() {
        isCancelled.set(true);
        // If cancel lands while a retry is waiting, runningCall is the finished earlier call; the
        // waiting retry then sees the flag at its start and reports onCancelled.
        if (runningCall != null) {
            runningCall.cancel();
        }
    }

    private void downloadWithRetry(String url, File dest, int attempt, Listener listener) {
        if (isCancelled.get()) {
            postCancelled(listener);
            return;
        }

        // The file's length at the start of each attempt decides the resume point, so a retry
        // continues after whatever the failed attempt wrote.
        long existing = dest.exists() ? dest.length() : 0L;

        Request.Builder req = new Request.Builder().url(url);
        // Only the bytes after those already on disk are asked for.
        if (existing > 0) req.header("Range", "bytes=" + existing + "-");

        runningCall = client.newCall(req.build());
        runningCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (isCancelled.get()) {
                    postCancelled(listener);
                    return;
                }

                // attempt starts at 0, so attempts 0 to 4 schedule a retry and attempt 5 reports
                // willRetry false and stops.
                boolean willRetry = attempt < MAX_RETRY;
                postFailure(listener, e, willRetry);
                if (willRetry) {
                    uiHandler.postAtTime(() -> downloadWithRetry(url, dest, attempt + 1, listener), retryToken, SystemClock.uptimeMillis() + RETRY_DELAY);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (isCancelled.get()) {
                    response.close();
                    postCancelled(listener);
                    return;
                }

                // HTTP error statuses are reported once and never retried.
                if (!response.isSuccessful()) {
                    response.close();
                    postFailure(listener, new IOException("HTTP " + response.code()), false);
                    return;
                }

                long contentLen = response.body().contentLength();
                // With a Range request the body length covers only the missing part: 40 MB on disk
                // plus a 60 MB body gives a total of 100 MB. An unknown length stays -1.
                long total = existing > 0 && contentLen > 0 ? contentLen + existing : contentLen;

                try (InputStream in = response.body().byteStream();
                        RandomAccessFile out = new RandomAccessFile(dest, "rw")) {

                    // Continue writing after the bytes already on disk
                    if (existing > 0) out.seek(existing);

                    byte[] buf = new byte[BUFFER_SIZE];
                    long done = existing;
                    long lastUpdate = System.currentTimeMillis();
                    long doneAtLast = done;
                    int n;

                    while ((n = in.read(buf)) != -1) {
                        // Returning here closes the stream and file through try-with-resources;
                        // bytes already written stay on disk for a later resume.
                        if (isCancelled.get()) {
                            postCancelled(listener);
                            return;
                        }

                        out.write(buf, 0, n);
                        done += n;

                        // Report speed (Mbit/s) and remaining time (ms) at most every 500 ms
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 500) {
                            // Example: 2,500,000 bytes in 1000 ms is 20,000,000 bits over 1 s, so
                            // 20 Mbit/s; with 50,000,000 bytes left, eta is 400,000,000 /
                            // 20,000,000 = 20 s, i.e. 20000 ms, truncated to whole seconds before
                            // the multiply.
                            float mbps = ((done - doneAtLast) * 8f / 1_000_000f)
                                    / ((now - lastUpdate) / 1_000f);
                            long eta = total > 0 && mbps > 0 ? (long) ((total - done) * 8 / (mbps * 1_000_000)) * 1000 : -1;
                            postProgress(listener, done, total, mbps, eta);
                            lastUpdate = now;
                            doneAtLast = done;
                        }
                    }
                    // A last progress call with speed and eta 0 is posted before success, so the
                    // final byte count is always shown.
                    postProgress(listener, done, total, 0, 0);
                    postSuccess(listener, dest);

                } catch (SocketTimeoutException e) {
                    boolean willRetry = attempt < MAX_RETRY;
                    postFailure(listener, e, willRetry);
                    if (willRetry) {
                        uiHandler.postAtTime(() -> downloadWithRetry(url, dest, attempt + 1, listener), retryToken, SystemClock.uptimeMillis() + RETRY_DELAY);
                    }
                } catch (Exception e) {
                    // Any other error, such as a disk write failure, ends the download without
                    // retry.
                    postFailure(listener, e, false);
                }
            }
        });
    }


    // Listener callbacks are delivered through the handler
    private void postProgress(Listener l, long d, long t, float mbps, long eta) {
        uiHandler.post(() -> l.onProgress(d, t, mbps, eta));
    }

    private void postSuccess(Listener l, File f) {
        uiHandler.post(() -> l.onSuccess(f));
    }

    private void postFailure(Listener l, Exception e, boolean willRetry) {
        uiHandler.post(() -> l.onFailure(e, willRetry));
    }

    private void postCancelled(Listener l) {
        uiHandler.post(l::onCancelled);
    }
}
