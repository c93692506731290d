/*
 * Shows a splash screen that plays an intro video through LibVLC, then opens LoginActivity and
 * finishes itself. onCreate picks a mode. In url mode a background thread reads a remote CSV for
 * its first http(s) line and hands it back on the UI thread. Failures step down from the remote
 * video to the bundled raw video to a static logo. Player state lives in the libVLC and vlcPlayer
 * fields, which cleanupVlc releases before each new attempt, and one Handler carries the load
 * timeout, the fallback steps and the delayed jump to login, all cancelled in onDestroy.
 */
package ltd.gats.gplay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    private static final String REMOTE_CSV_URL = "https://config.example/cfg/splashscreen.csv";
    private static final String MODE_URL = "url";
    private static final String MODE_LOCAL = "local_video";
    private static final String MODE_LOGO = "logo";

    /**
     * Playback that has not reported Playing within 20 seconds is abandoned and the next fallback
     * is tried.
     */
    private static final int VIDEO_TIMEOUT_MS = 20000;
    /**
     * Lower bound on how long the splash stays up, counted from splashStartTime, so even a quick
     * fallback to the logo waits this long before login.
     */
    private static final int SPLASH_MIN_DURATION_MS = 2000;
    /**
     * Set in onCreate before the mode is chosen, so the minimum duration already includes the CSV
     * fetch and any failed attempts.
     */
    private long splashStartTime;
    private static final int LOCAL_VIDEO_RES = R.raw.splash_intro;

    private VLCVideoLayout splashVlcVideoLayout;
    private ImageView logo;
    /**
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread; it is also the single queue that onDestroy clears.
     */
    private Handler handler = new Handler();
    private LibVLC libVLC;
    private MediaPlayer vlcPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the layout is inflated into a window
        // that already draws behind the hidden system bars.
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashVlcVideoLayout = findViewById(R.id.splashVlcVideoLayout);
        splashVlcVideoLayout.setBackgroundColor(Color.BLACK);
        logo = findViewById(R.id.logoImageView);

        // Both views start hidden; playVlcVideo or showLogoOnly later reveals exactly one of them.
        splashVlcVideoLayout.setVisibility(View.GONE);
        logo.setVisibility(View.GONE);

        // Cleanup failures are only logged, so a problem there never blocks the splash.
        try {
            DownloadManagerHelper.cleanupExpiredDownloads(this, 0L);
        } catch (Exception e) {
            Log.w(TAG, "Cleanup error: " + e.getMessage());
        }

        splashStartTime = System.currentTimeMillis();
        // getSplashMode returns MODE_URL in every case, so the remote CSV path runs first.
        String mode = getSplashMode();
        Log.i(TAG, "Splash mode: " + mode);

        if (MODE_URL.equalsIgnoreCase(mode)) {
            // The callback runs on the UI thread with the first URL found, or null when the fetch
            // failed or found none.
            fetchSplashVideoUrl(video -> {
                // The screen may be gone by the time the CSV answers.
                if (isDestroyed()) return;
                if (video != null && !video.trim().isEmpty()) {
                    Log.i(TAG, "Remote splash video URL: " + video);
                    playVlcVideo(video, true);
                } else {
                    Log.w(TAG, "Remote CSV not available or no valid URL. Trying local video.");
                    tryLocalVlcVideo();
                }
            });
        } else if (MODE_LOCAL.equalsIgnoreCase(mode)) {
            tryLocalVlcVideo();
        } else {
            Log.i(TAG, "Splash mode: Logo fallback.");
            showLogoOnly();
        }
    }

    /**
     * Copies the bundled raw video to a real file so LibVLC can open it by path, then plays it as
     * a non-remote source so a later failure drops straight to the logo; a copy error goes to the
     * logo at once.
     */
    private void tryLocalVlcVideo() {
        try {
            if (LOCAL_VIDEO_RES != 0) {
                String localPath = copyRawToTempFile(LOCAL_VIDEO_RES, "splash_intro.mp4");
                playVlcVideo(localPath, false);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading local video: " + e.getMessage());
            showLogoOnly();
            return;
        }
        Log.w(TAG, "No local video resource. Falling back to logo.");
        showLogoOnly();
    }

    private String copyRawToTempFile(int rawId, String fileName) throws IOException {
        // Fixed name in the cache directory, so each call overwrites the previous copy instead of
        // adding files.
        File outFile = new File(getCacheDir(), fileName);
        try (
                java.io.InputStream in = getResources().openRawResource(rawId);
                java.io.OutputStream out = new FileOutputStream(outFile)
        ) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
        // The absolute path is what LibVLC receives as the media location.
        return outFile.getAbsolutePath();
    }

    // -- VLC Playback --
    private void playVlcVideo(String url, boolean isRemote) {
        // Builds a fresh LibVLC and player for one attempt, arms the timeout and routes player
        // events: Playing disarms the timeout, EndReached leads to login, and EncounteredError or
        // a throwing play() goes to stopAndFallback. isRemote picks the next step: a remote
        // failure tries the local video, a local failure shows the logo.
        cleanupVlc();  // Clean any previous instance
        splashVlcVideoLayout.setVisibility(View.VISIBLE);
        logo.setVisibility(View.GONE);

        libVLC = new LibVLC(this);
        vlcPlayer = new MediaPlayer(libVLC);
        vlcPlayer.attachViews(splashVlcVideoLayout, null, false, false);

        Media media = new Media(libVLC, url);
        vlcPlayer.setMedia(media);
        media.release();

        // Timeout failsafe. An earlier attempt's timeout is dropped first, so it cannot tear down
        // this one.
        handler.removeCallbacksAndMessages(null);
        // One-element array so the event listener can set the flag the timeout lambda reads, since
        // captured locals must be effectively final.
        final boolean[] videoStarted = {false};
        handler.postDelayed(() -> {
            if (!videoStarted[0]) {
                Log.w(TAG, "Splash VLC video load timed out; falling back.");
                stopAndFallback(isRemote);
            }
        }, VIDEO_TIMEOUT_MS);

        // Opening and Buffering only log progress; any other event type passes through the switch
        // with no effect.
        vlcPlayer.setEventListener(event -> {
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    videoStarted[0] = true;
                    Log.i(TAG, "Splash VLC video started.");
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "Splash VLC video completed");
                    // Reaching the end is the normal way out of a video splash; if it ends within
                    // 2 s, the remaining time is still waited.
                    proceedToLoginWithMinDelay();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.e(TAG, "Error playing splash VLC video");
                    stopAndFallback(isRemote);
                    break;
                case MediaPlayer.Event.Opening:
                case MediaPlayer.Event.Buffering:
                    Log.d(TAG, "[VLC] Buffering: " + event.getBuffering());
                    break;
            }
        });

        try {
            vlcPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "VLC play() failed: " + e.getMessage());
            stopAndFallback(isRemote);
        }
    }

    /**
     * Posted rather than run inline, so teardown and the next attempt happen from the handler
     * queue instead of inside the event callback or play() call that reported the failure.
     */
    private void stopAndFallback(boolean isRemote) {
        handler.post(() -> {
            cleanupVlc();
            splashVlcVideoLayout.setVisibility(View.GONE);
            // Fallback order is remote video, then local video, then logo.
            if (isRemote) tryLocalVlcVideo();
            else showLogoOnly();
        });
    }

    private void showLogoOnly() {
        // Releases any player first, so a half-started video cannot keep running under the logo.
        cleanupVlc();
        splashVlcVideoLayout.setVisibility(View.GONE);
        logo.setVisibility(View.VISIBLE);
        Log.i(TAG, "Showing logo splash (fallback)");
        proceedToLoginWithMinDelay();
    }

    /**
     * Example: if the CSV fetch and a failed play took 500 ms, waitTime is 2000 - 500 = 1500 ms;
     * after 3000 ms it is max(0, -1000) = 0, so login starts on the next handler turn.
     */
    private void proceedToLoginWithMinDelay() {
        long elapsed = System.currentTimeMillis() - splashStartTime;
        long waitTime = Math.max(0, SPLASH_MIN_DURATION_MS - elapsed);

        Log.i(TAG, "Proceeding to Login after splash, min delay: " + waitTime + " ms");

        handler.postDelayed(() -> {
            // finish removes the splash from the back stack, so Back from login does not return
            // here.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }, waitTime);
    }

    // -- CSV Fetch --
    private void fetchSplashVideoUrl(SplashVideoUrlCallback callback) {
        // Network work runs on a plain thread because Android forbids it on the main thread; the 1
        // s connect and 1.5 s read timeouts keep the splash from waiting long on a slow server.
        new Thread(() -> {
            String videoToUse = null;
            try {
                URL url = new URL(REMOTE_CSV_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1500);
                conn.setRequestMethod("GET");

                // Any status other than 200 leaves videoToUse null, which sends the caller to the
                // local video.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The prefix is checked on the untrimmed line, so a URL with leading
                        // spaces is passed over, while trailing spaces are trimmed off the kept
                        // value; only the first matching line is used.
                        if (line.trim().length() > 0 && (line.startsWith("http://") || line.startsWith("https://"))) {
                            videoToUse = line.trim();
                            break;
                        }
                    }
                    reader.close();
                }
                conn.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "Failed to fetch splashscreen CSV: " + e.getMessage());
            }
            // Copied into a final local because the lambda posted to the UI thread can only
            // capture effectively final variables.
            String result = videoToUse;
            runOnUiThread(() -> callback.onResult(result));
        }).start();
    }

    // -- Utilities --
    private String getSplashMode() {
        getSharedPreferences("gplay_settings", MODE_PRIVATE);
        return MODE_URL;
    }

    /**
     * Hides the status and navigation bars and lets content draw behind them; a swipe shows them
     * briefly.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Stops, detaches and releases the player before releasing the LibVLC instance it was built
     * on, and nulls both so repeated calls do nothing; errors during release are swallowed so
     * teardown never interrupts a fallback.
     */
    private void cleanupVlc() {
        try {
            if (vlcPlayer != null) {
                vlcPlayer.stop();
                vlcPlayer.detachViews();
                vlcPlayer.release();
                vlcPlayer = null;
            }
            if (libVLC != null) {
                libVLC.release();
                libVLC = null;
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanupVlc();
        // Clearing the queue here keeps the timeout, a pending fallback and the delayed login
        // start from running on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Delivers the fetched URL, or null, on the UI thread.
     */
    private interface SplashVideoUrlCallback {
        void onResult(String videoUrl);
    }
}
