/*
 * Base activity that lets a subclass report a username to a remote endpoint. Once username is set,
 * startHeartbeat sends a beat at once and then every five minutes until stopHeartbeat runs, which
 * onDestroy also calls. The repeating Runnable reschedules itself on the Handler created with the
 * activity, while each network call runs on a new thread.
 */
package ltd.gats.gplay;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class HeartbeatActivity extends AppCompatActivity {
    protected String username;

    private Handler heartbeatHandler = new Handler();
    private Runnable heartbeatRunnable;
    private static final int HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void startHeartbeat() {
        // Starts nothing while a runnable is already scheduled, or when username is null or empty,
        // so repeated calls do not stack beats.
        if (heartbeatRunnable == null && username != null && !username.isEmpty()) {
            heartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    sendHeartbeat();
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                }
            };
            heartbeatHandler.post(heartbeatRunnable);
        }
    }

    protected void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
    }

    private void sendHeartbeat() {
        if (username == null || username.isEmpty()) return;
        new Thread(() -> {
            try {
                String postData = "username=" + URLEncoder.encode(username, "UTF-8");
                URL url = new URL("https://api-host.example/appData/user-heartbeat.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.getOutputStream().write(postData.getBytes("UTF-8"));
                // Reading the response code makes the request complete. Its value is ignored and
                // any exception is only printed, so a failed beat does not stop the next one,
                // which the runnable has already scheduled.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        stopHeartbeat();
        super.onDestroy();
    }
}
