/*
 * Shows the signed-in main menu. onCreate reads the login extras (username, password, host,
 * exp_date), fills the user-info text and section labels through TranslationManager, and passes
 * the same three credentials to the live, movies and series screens when their cards are clicked.
 * A self-reposting Runnable on timeHandler refreshes the clock every second until onDestroy
 * removes it. onCreate also starts a SpeedTestHelper that is shared with CrashLogger, posts a
 * login event from a background thread and starts the heartbeat. The extras must be read before
 * updateUILanguage runs, because that method formats username and expDate into the user-info text.
 */
package ltd.gats.gplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

@SuppressWarnings("deprecation")
public class MainMenuActivity extends BaseActivity {

    private static final String TAG = "MainMenuActivity";
    private TextView tvLiveLabel, tvMoviesLabel, tvSeriesLabel;
    /**
     * Credentials copied from the launching Intent. Any of them is null if the extra was absent,
     * and they are passed on unchanged to the next screens.
     */
    private String password;
    private String host;
    /**
     * Raw expiry extra, held as text: epoch seconds or milliseconds, or blank, "null" or "-" when
     * there is no expiry.
     */
    private String expDate;
    private TextView tvUserInfo;
    private TextView tvDateTime;
    /**
     * Created while the activity is being built on the main thread, so the clock Runnable also
     * runs there, where setting tvDateTime's text is allowed.
     */
    private Handler timeHandler = new Handler();
    private Runnable timeRunnable;
    private ImageView btnNotificationBell;
    private ImageView btnDownloads;
    private TextView notificationBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        TranslationManager tm = TranslationManager.getInstance(this);

        // Android TV focus setup for D-pad navigation
        if (UiUtils.isTV(this)) {
            // Makes the whole content tree focusable for D-pad use and gives the Live card the
            // initial focus, so a remote has a starting point. The null check covers a layout
            // without btnLive.
            View root = findViewById(android.R.id.content);
            UiUtils.setFocusableForTV(root, true);
            CardView firstItem = findViewById(R.id.btnLive);
            if (firstItem != null) firstItem.requestFocus();
        }

        // 1. Retrieve intent data
        username = getIntent().getStringExtra("username");
        Log.d(TAG, "login user: " + username);
        password = getIntent().getStringExtra("password");
        host = getIntent().getStringExtra("host");
        expDate = getIntent().getStringExtra("exp_date");

        // 2. Date/Time
        tvDateTime = findViewById(R.id.tvDateTime);
        // Posts the first tick at once. Each tick schedules the next, so this one call starts a
        // loop that runs until onDestroy.
        startDateTimeUpdater();

        // 3. Notification and download bell and badge
        btnNotificationBell = findViewById(R.id.btnNotificationBell);
        btnDownloads = findViewById(R.id.btnDownloads);
        notificationBadge = findViewById(R.id.notificationBadge);

        // 4. Main actions
        CardView btnLive = findViewById(R.id.btnLive);
        CardView btnMovies = findViewById(R.id.btnMovies);
        CardView btnSeries = findViewById(R.id.btnSeries);

        tvUserInfo = findViewById(R.id.userInfo);
        tvLiveLabel = findViewById(R.id.textLive);
        tvMoviesLabel = findViewById(R.id.textMovies);
        tvSeriesLabel = findViewById(R.id.textSeries);
        // Must run after the four TextViews and the intent extras are assigned, because it reads
        // both. A missing view is only logged.
        updateUILanguage();

        // 5. Main action listeners
        btnLive.setOnClickListener(view -> {
            // Each main card passes username, password and host but not exp_date. The three
            // listeners differ only in the target activity class.
            Intent intent = new Intent(this, LiveActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("host", host);
            startActivity(intent);
            Log.d(TAG, "Launching LiveActivity with username: " + username + ", host: " + host);
        });

        btnMovies.setOnClickListener(view -> {
            Intent intent = new Intent(this, MoviesActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("host", host);
            startActivity(intent);
            Log.d(TAG, "Launching MoviesActivity with username: " + username + ", host: " + host);
        });

        btnSeries.setOnClickListener(view -> {
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("host", host);
            startActivity(intent);
            Log.d(TAG, "Launching SeriesActivity with username: " + username + ", host: " + host);
        });

        // The bell only shows a translated notice and opens no screen.
        btnNotificationBell.setOnClickListener(v ->
                Toast.makeText(this, tm.t("feature_not_available_country"), Toast.LENGTH_LONG).show()
        );
        btnDownloads.setOnClickListener(v -> {
            // Downloads is opened without any credential extras.
            Intent intent = new Intent(this, DownloadsActivity.class);
            startActivity(intent);
        });

        // --- Avg Wi-Fi/Network Speed Measurement with SpeedTestHelper & Crash Log ---

        SpeedTestHelper speedTestHelper = new SpeedTestHelper(speedMbps -> {
            Log.d(TAG, "Current speed: " + speedMbps + " Mbps");
        });
        // The helper is registered with CrashLogger before start() is called. The callback above
        // only logs each speed reading.
        CrashLogger.setSpeedTestHelper(speedTestHelper);
        speedTestHelper.start();

        // Track successful login event
        new Thread(() -> {
            // Network I/O runs on its own thread because Android forbids it on the main thread.
            // Nothing waits for this thread, and any exception, such as a null extra passed to
            // URLEncoder, is only printed.
            try {
                String deviceId = Long.toHexString(System.currentTimeMillis());
                String deviceType = Build.DEVICE;
                String deviceModel = Build.MODEL;
                String appVersion = "N/A";
                String userAgent = System.getProperty("http.agent");
                String urlStr = "https://tracking.example/appData/track_user_event.php";
                String charset = "UTF-8";
                // Builds a form-encoded body in which every value is percent-encoded as UTF-8; for
                // example, the username "a b" is sent as "a+b".
                String postData =
                        "username=" + URLEncoder.encode(username, charset) +
                        "&event_type=" + URLEncoder.encode("login", charset) +
                        "&device_type=" + URLEncoder.encode(deviceType, charset) +
                        "&device_model=" + URLEncoder.encode(deviceModel, charset) +
                        "&app_version=" + URLEncoder.encode(appVersion, charset) +
                        "&user_agent=" + URLEncoder.encode(userAgent, charset);
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes(charset));
                // Reading the response code makes the connection send the body and wait for the
                // server's reply. The code itself is discarded.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
		// Start heartbeat session tracking
        startHeartbeat();		
    }

    /**
     * Builds the two-line "label: value" user-info text and sets the three translated section
     * labels. Each view is checked for null, so a layout missing one still loads.
     */
    private void updateUILanguage() {
    TranslationManager tm = TranslationManager.getInstance(this);

    // User info row:
    // "Logged in as: <username>\nExpires: <expires>"
    if (tvUserInfo != null) {
        String expDateStr = tm.t("no_expiration");
        // A blank value, "null" in any case, and "-" all count as no expiry and keep the
        // translated no_expiration text.
        if (expDate != null && !expDate.trim().isEmpty() && !expDate.trim().equalsIgnoreCase("null") && !expDate.trim().equals("-")) {
            try {
                long timestamp = Long.parseLong(expDate.trim());
                // Values below 10^12 are taken as seconds, so 1700000000 becomes 1700000000000 ms,
                // while 1700000000000 is kept as is. Either form reaches setSubscriptionEnd in
                // seconds.
                if (timestamp < 1_000_000_000_000L) timestamp *= 1000; // seconds to ms
                MoviePlayerActivity.setSubscriptionEnd(timestamp / 1000);
                Date date = new Date(timestamp);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                expDateStr = sdf.format(date);
            } catch (Exception e) {
                // A non-numeric value such as "abc" throws NumberFormatException, so the
                // translated "-" key is shown instead of a date.
                Log.w(TAG, "Failed to parse expDate: " + this.expDate, e);
                expDateStr = tm.t("-");
            }
        }
        // A null or blank username is shown as "-".
        String text = String.format(
            "%s: %s\n%s: %s",
            tm.t("mainmenu_logged_in_as"), (username != null && !username.trim().isEmpty() ? username : "-"),
            tm.t("mainmenu_expires"), expDateStr
        );
        tvUserInfo.setText(text);
    } else {
        Log.w(TAG, "tvUserInfo (userInfo) TextView not found!");
    }

    // Set translated labels (if TextViews not null)
    if (tvLiveLabel != null) {
        tvLiveLabel.setText(tm.t("mainmenu_live"));
    } else {
        Log.w(TAG, "tvLiveLabel (textLive) TextView not found!");
    }
    if (tvMoviesLabel != null) {
        tvMoviesLabel.setText(tm.t("mainmenu_movies"));
    } else {
        Log.w(TAG, "tvMoviesLabel (textMovies) TextView not found!");
    }
    if (tvSeriesLabel != null) {
        tvSeriesLabel.setText(tm.t("mainmenu_series"));
    } else {
        Log.w(TAG, "tvSeriesLabel (textSeries) TextView not found!");
    }
}

    /**
     * Lets content draw behind the system bars, hides them, and lets a swipe bring them back for a
     * moment.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Updates the notification badge and bell icon for the given count
    private void updateNotificationBadge(int count) {
        // Zero or a negative count hides the badge and shows the plain bell; a positive count
        // shows the exact number and the active bell.
        if (count > 0) {
            notificationBadge.setText(String.valueOf(count));
            notificationBadge.setVisibility(View.VISIBLE);
            btnNotificationBell.setImageResource(R.drawable.ic_bell_outline_active);
        } else {
            notificationBadge.setVisibility(View.GONE);
            btnNotificationBell.setImageResource(R.drawable.ic_bell_outline);
        }
    }

    private void startDateTimeUpdater() {
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                if (tvDateTime != null) {
                    // A new formatter is built on every tick, using the device locale: 12-hour
                    // time with an AM/PM marker, then the full month name, day and year.
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a  MMMM dd, yyyy", Locale.getDefault());
                    String currentDateTime = sdf.format(new Date());
                    tvDateTime.setText(currentDateTime);
                }
                // Rescheduling at the end of run keeps the loop going; only removeCallbacks in
                // onDestroy stops it.
                timeHandler.postDelayed(this, 1000);
            }
        };
        timeHandler.post(timeRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops the loop from firing after the activity is gone and from
        // keeping the activity referenced through the Runnable.
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }
}
