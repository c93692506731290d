/*
 * Measures download speed again and again while started. start posts a runnable to a Handler.
 * Until stop clears isRunning, that runnable starts a worker thread every 5 seconds, which times a
 * download of a little over 100 KB and works out megabits per second. Each result is stored for
 * getLastResult and passed to the listener.
 */
package ltd.gats.gplay;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpeedTestHelper {
    public interface SpeedListener {
        void onSpeedResult(double speedMbps);
    }

    private static final String TEST_URL = "https://speedtest.example/download/100KB.bin";
    private Handler handler;
    private boolean isRunning;
    private SpeedListener listener;

    /**
     * volatile, so getLastResult on any thread sees the latest value written by a worker.
     */
    private volatile double lastResultMbps = 0;
    private Runnable speedTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;
            measureSpeed();
            // Reposting itself is what makes the test repeat; stop ends the chain by clearing
            // isRunning and removing the pending post.
            handler.postDelayed(this, 5000); // Every 5 seconds
        }
    };

    public SpeedTestHelper(SpeedListener listener) {
        // The no-argument Handler binds to the looper of the constructing thread, which must have
        // one.
        this.handler = new Handler();
        this.listener = listener;
        this.isRunning = false;
    }

    public void start() {
        // Stops a second start from posting a second repeating chain.
        if (isRunning) return;
        isRunning = true;
        handler.post(speedTestRunnable);
    }

    public void stop() {
        isRunning = false;
        // Null removes every pending callback and message on this handler. A measurement thread
        // already running still reports its result.
        handler.removeCallbacksAndMessages(null);
    }

    private void measureSpeed() {
        new Thread(() -> {
            double result = 0.0;
            try {
                // 1. Start time, taken before connecting
                long startTime = System.currentTimeMillis();

                HttpURLConnection connection = (HttpURLConnection) new URL(TEST_URL).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();

                int totalRead = 0;
                byte[] buffer = new byte[8192];


                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        totalRead += bytesRead;
                        if (totalRead > 102400) break; // Stop once more than 100 KB has been read
                    }
                }

                // 2. Calculation
                long endTime = System.currentTimeMillis();
                // The duration includes connecting, so latency lowers the figure. 110,000 bytes in
                // 500 ms give 880,000 bits / 0.5 s / 1,000,000 = 1.76 Mbps.
                long duration = endTime - startTime;

                // Ensure duration isn't zero to avoid Infinity/NaN errors
                double seconds = Math.max(duration, 1) / 1000.0;

                // Calculate Mbps: (Bytes * 8 bits) / (Seconds) / (Million)
                result = (totalRead * 8.0) / seconds / 1000000.0;

            } catch (Exception e) {
                // Any failure, such as the 2-second connect or read timeout, reports 0.0.
                result = 0.0;
            }

            lastResultMbps = result;

            // 3. Report the result on this worker thread
            if (listener != null) {
                // The listener runs on the worker thread, not the handler's thread.
                listener.onSpeedResult(result);
            }
        }).start();
    }

    // Last measured speed in Mbps
    public double getLastResult() {
        return lastResultMbps;
    }
}
