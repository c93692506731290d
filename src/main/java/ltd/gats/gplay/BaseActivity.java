/*
 * A base activity that locks phones to landscape on creation. Once a subclass sets username and
 * calls startHeartbeat, it POSTs that name to a server every five minutes while the activity
 * lives. The loop runs on a handler that reposts its runnable after each send, and each send does
 * its network call on a new thread. onDestroy stops the loop.
 */
package ltd.gats.gplay;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity, normally the main thread.
     */
    private Handler heartbeatHandler = new Handler();
    private Runnable heartbeatRunnable;
    private static final int HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes

    // The username to be set by subclasses
    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Automatic orientation locking logic (landscape for phones, unspecified for tv/tablet)
        handleAutoOrientation();
    }

    private void handleAutoOrientation() {
        // A phone here is any device that is neither a large screen nor a TV.
        if (!isTablet(this) && !isTelevision(this)) {
            // Always force landscape for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Let the system decide for tablet/tv
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // Detects if device is a tablet
    public static boolean isTablet(Context context) {
        // Takes the screen size class; LARGE and XLARGE both count as tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Detects if device is a TV
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode service is treated as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Call in onCreate() after setting username.
     * Usage in subclass: this.username = userName; startHeartbeat();
     */
    protected void startHeartbeat() {
        // Cancelling first means repeated calls never leave two loops running.
        stopHeartbeat(); // Cancel any existing

        if (username == null || username.trim().isEmpty()) {
            Log.w("BaseActivity", "Heartbeat not started: username is null or empty.");
            return;
        }

        Log.i("BaseActivity", "Heartbeat started for user: " + username);

        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                // The first send happens right away through post(); each run then reposts itself
                // five minutes later.
                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        };
        heartbeatHandler.post(heartbeatRunnable);
    }

    /**
     * Stops the heartbeat; also called from onDestroy().
     */
    protected void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            // Clearing the runnable makes a second stop, or a stop before any start, do nothing.
            heartbeatRunnable = null;
            Log.i("BaseActivity", "Heartbeat stopped.");
        }
    }

    /**
     * Sends a heartbeat via HTTP POST.
     */
    private void sendHeartbeat() {
        // The name is checked on every send, since a subclass may change the field after the loop
        // starts.
        if (username == null || username.trim().isEmpty()) {
            Log.w("BaseActivity", "sendHeartbeat: username is null or empty.");
            return;
        }

        Log.d("BaseActivity", "Sending heartbeat for user: " + username);

        // The network call runs off the main thread; its result is only logged.
        new Thread(() -> {
            try {
                // The body is form-urlencoded with the name encoded as UTF-8, matching the
                // Content-Type set below.
                String postData = "username=" + URLEncoder.encode(username, "UTF-8");

                URL url = new URL("https://media-portal.example/appData/user-heartbeat.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.flush();
                os.close();

                // Reading the response code completes the request; only 200 is logged as success.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d("BaseActivity", "Heartbeat sent successfully for user: " + username);
                } else {
                    Log.w("BaseActivity", "Heartbeat HTTP error: " + responseCode + " for user: " + username);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("BaseActivity", "Heartbeat failed for user: " + username + " - " + e.getMessage(), e);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        stopHeartbeat();
        super.onDestroy();
    }
}
