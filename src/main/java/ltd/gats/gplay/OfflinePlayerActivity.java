/*
 * Plays a downloaded video file from local storage with LibVLC, on a player screen with seek,
 * volume, aspect-ratio, favorite and picture-in-picture controls. onCreate binds the views, reads
 * the intent extras and builds the LibVLC engine and its MediaPlayer. The player's events then
 * drive the spinner, the status text, the seek bar and the one-time resume seek. Playback starts
 * through playMovie, either directly or after a resume prompt when history holds more than five
 * seconds. The position is written to PlaybackHistoryManager on error, on end, when leaving
 * picture-in-picture and at each lifecycle exit. Three Handlers carry the clock tick with the
 * seek-bar poll, the controls auto-hide and the resume-seek checks, and onDestroy clears all of
 * them before it frees the player and then the engine.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * All state below belongs to one playback session and is torn down in onDestroy.
 */
public class OfflinePlayerActivity extends BaseActivity {

    public static final String TAG = "OfflinePlayerActivity";

    private ImageView favoriteIcon;
    /**
     * Key inside the PREFS_NAME preferences for the set of favorite entries, each stored as the
     * movieUrl value.
     */
    private static final String FAVORITES_KEY = "favorites_movies";

    private View announcementBanner;
    private TextView announcementBannerText;

    /* ---------------- VLC ---------------- */
    private VLCVideoLayout vlcVideoLayout;
    /**
     * Native engine that vlcMediaPlayer is built from; onDestroy releases the player first and
     * this engine last.
     */
    private LibVLC libVLC;
    private MediaPlayer vlcMediaPlayer;

    /* ---------------- CONTROLS ---------------- */
    private ImageButton btnPlayPause, btnBackward, btnForward, btnVolume, btnSubtitles, btnPiP, btnFullScreen;
    private LinearLayout videoControlsBar, channelSidebar, topBar;
    private SeekBar seekBar;
    private TextView timePosition, timeDuration, playerMovieTitle, topBarMovieTitle, playerDateTime, moviePlot;

    private LinearLayout qualitySelectionBar;

    /**
     * Shared by the controls-bar auto-hide and the quality-bar auto-hide.
     */
    private static final int AUTO_HIDE_DELAY_MS = 3500;

    /* ---------------- HANDLERS / STATE ---------------- */
    private Handler timeHandler = new Handler();
    /**
     * Recreated on every Playing event; the previous instance is removed first, so only one poll
     * loop runs.
     */
    private Runnable seekBarUpdater;
    private Runnable dateTimeRunnable;
    /**
     * A separate Handler, so removeCallbacksAndMessages(null) drops only the pending controls
     * hide.
     */
    private Handler hideControlsHandler = new Handler();

    private boolean isFullScreen = false;

    /**
     * movieUrl is treated as a local file path by playMovie, and it is also the key for favorites
     * and playback history.
     */
    private String movieUrl, movieName, posterUrl, moviePlotText;
    /**
     * Set only by the Playing event and reset by playMovie; it gates both saving the position and
     * the resume seek.
     */
    private boolean playbackStarted = false;
    /**
     * Read once from history in onCreate and used to decide whether to show the resume prompt.
     */
    private long savedPositionMs = 0L;
    /**
     * Falls back to a path segment from extractUsernameFromUrl when the extra is missing or blank.
     */
    private String currentUsername = "";

    private static final String PREFS_NAME = "GPlayPrefs";
    /**
     * In-memory copy of the stored favorites; it is saved back as a whole after each add or
     * remove.
     */
    private Set<String> favoriteMovieUrls = new HashSet<>();

    private boolean isFavorite = false;

    private ProgressBar loadingSpinner;
    private TextView errorMessageView;

    /* ---------------- RESUME SUPPORT ---------------- */
    private boolean shouldResume = false;
    private boolean didSeek = false;
    /**
     * Resume target in ms; it is cleared to 0 once checkSeekWorked reports success or gives up.
     */
    private long pendingSeekMs = 0L;
    private int seekRetryCount = 0;
    /**
     * With 2, the resume makes at most three setTime calls: the first seek plus two retries.
     */
    private static final int MAX_SEEK_RETRIES = 2;
    private Handler resumeSeekHandler = new Handler();
    /**
     * Held in a final field so that showQualityBar can remove exactly this instance; a new method
     * reference would not match removeCallbacks.
     */
    private final Runnable hideQualityBarRunnable = this::hideQualityBar;

    /**
     * Starts false, so the first tap on the video shows the bar and the next tap hides it.
     */
    private boolean isControlsVisible = false;
    /**
     * Length in ms, and 0 until LengthChanged arrives; seeking and position updates do nothing
     * while it is 0.
     */
    private long movieDuration = 0;
    /**
     * True while the seek bar thumb is being dragged, so that position updates do not pull the
     * thumb away.
     */
    private boolean isUserSeeking = false;

    private TextView txtInternetSpeed, txtCurrentQuality;

    /* ---------------- QUALITY ---------------- */
    private String[] qualities = new String[]{"Auto", "360p", "480p", "540p", "576p", "720p", "1080p"};
    private String currentQuality = "Auto";

    /* ---------------- SPEED TEST ---------------- */
    private SpeedTestHelper speedTestHelper;

    /* ---------------- ASPECT RATIO ---------------- */
    private enum AspectRatioMode { FIT, FILL, SIXTEEN_NINE, FOUR_THREE }
    /**
     * Tapping cycles the mode FIT, then FILL, then 16:9, then 4:3, and back to FIT.
     */
    private AspectRatioMode currentAspectRatio = AspectRatioMode.FIT;

    /* ---------------- RESUME ON ANNOUNCEMENT ---------------- */
    private boolean wasPlayingBeforeAnnouncement = false;
    private boolean isPlayingAnnouncement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set crash logger
        CrashLogger.install(this);
        
        // Hides the system bars and lets the content draw edge to edge from the start.
        enableImmersiveMode();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);

        View btnDownload = findViewById(R.id.btnDownload);
        // The null check lets the layout omit this view.
        if (btnDownload != null) btnDownload.setVisibility(View.GONE);

        announcementBanner = findViewById(R.id.announcementBanner);
        announcementBannerText = findViewById(R.id.announcementBannerText);
        if (announcementBanner != null) announcementBanner.setVisibility(View.GONE);

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBackward = findViewById(R.id.btnBackward);
        btnForward = findViewById(R.id.btnForward);
        btnVolume = findViewById(R.id.btnVolume);
        btnSubtitles = findViewById(R.id.btnSubtitles);
        btnPiP = findViewById(R.id.btnPiP);
        btnFullScreen = findViewById(R.id.btnFullScreen);
        videoControlsBar = findViewById(R.id.videoControlsBar);
        seekBar = findViewById(R.id.seekBar);
        timePosition = findViewById(R.id.timePosition);
        timeDuration = findViewById(R.id.timeDuration);
        channelSidebar = findViewById(R.id.channelSidebar);
        topBar = findViewById(R.id.topBarLayout);
        vlcVideoLayout = findViewById(R.id.vlcVideoLayout);
        loadingSpinner = findViewById(R.id.playerLoadingSpinner);
        errorMessageView = findViewById(R.id.playerErrorMessage);
        playerMovieTitle = findViewById(R.id.playerMovieTitle);
        topBarMovieTitle = findViewById(R.id.topBarMovieTitle);
        playerDateTime = findViewById(R.id.playerDateTime);
        moviePlot = findViewById(R.id.moviePlot);
        favoriteIcon = findViewById(R.id.favoriteIcon);

        ImageButton btnAspectRatio = findViewById(R.id.btnAspectRatio);
        // Each tap advances the aspect-ratio cycle one step and shows its label.
        btnAspectRatio.setOnClickListener(v -> toggleAspectRatio());

        ImageView btnGoBack = findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(v -> onBackPressed());

        txtInternetSpeed = findViewById(R.id.txtInternetSpeed);
        txtCurrentQuality = findViewById(R.id.txtCurrentQuality);
        qualitySelectionBar = findViewById(R.id.qualitySelectionBar);
        
        // Initialize quality buttons
        setupQualityButtons();
        // setupQualityButtons above has already hidden the bar and styled the button for the
        // starting "Auto".
        txtCurrentQuality.setText(currentQuality);
        
        txtCurrentQuality.setOnClickListener(v -> toggleQualityBar());

        // Start speed test
        speedTestHelper = new SpeedTestHelper(mbps -> runOnUiThread(() -> updateSpeedDisplay(mbps)));
        speedTestHelper.start();

        Intent i = getIntent();
        movieUrl = i.getStringExtra("movie_url");
        movieName = i.getStringExtra("movie_name");
        posterUrl = i.getStringExtra("poster_url");
        moviePlotText = i.getStringExtra("movie_plot");
        currentUsername = i.getStringExtra("username");
        // Username fallback, for example "/data/movie/u1/film.mp4" gives "u1".
        if (currentUsername == null || currentUsername.trim().isEmpty()) {
            currentUsername = extractUsernameFromUrl(movieUrl);
        }

        if (playerMovieTitle != null) playerMovieTitle.setText(movieName);
        if (topBarMovieTitle != null) topBarMovieTitle.setText(movieName);
        // A missing plot extra shows as empty text.
        if (moviePlot != null) moviePlot.setText(moviePlotText != null ? moviePlotText : "");

        // Loads the stored set and sets isFavorite before the icon is drawn.
        loadFavorites();
        updateFavoriteIcon();

        favoriteIcon.setOnClickListener(v -> {
            if (isFavorite) removeFavorite();
            else addFavorite();
        });

        // LibVLC options: late frames are not dropped, frames are not skipped, network and file
        // caching are 5000 ms, and RTSP runs over TCP.
        ArrayList<String> args = new ArrayList<>();
        args.add("--no-drop-late-frames");
        args.add("--no-skip-frames");
        args.add("--network-caching=5000");
        args.add("--file-caching=5000");
        args.add("--rtsp-tcp");
        libVLC = new LibVLC(this, args);
        vlcMediaPlayer = new MediaPlayer(libVLC);
        // Attached here once; playMovie detaches and re-attaches around each setMedia.
        vlcMediaPlayer.attachViews(vlcVideoLayout, null, false, false);
        // Every branch that touches views or fields posts its work with runOnUiThread.
        vlcMediaPlayer.setEventListener(event -> {
            Log.d(TAG, "VLC MediaPlayer Event: " + event.type);
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    // The spinner stays visible below 100 percent, so 42.0 shows it and 100.0
                    // hides it.
                    float buffering = event.getBuffering();
                    runOnUiThread(() -> showLoadingSpinner(buffering < 100f));
                    break;
                case MediaPlayer.Event.Playing:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        showErrorMessage(false, null);
                        // Must be set before trySeekToResume, which refuses to seek until
                        // playbackStarted is true.
                        playbackStarted = true;
                        trySeekToResume();
                        updatePlayPauseBtn();
                        // Runs on every Playing event, including after a pause, and replaces the
                        // previous poll loop.
                        startSeekBarUpdater();
                    });
                    break;
                case MediaPlayer.Event.Paused:
                    runOnUiThread(this::updatePlayPauseBtn);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        showErrorMessage(true, "Error playing this movie.");
                        // Saves only if playback had reached Playing, because savePlaybackPosition
                        // checks playbackStarted.
                        savePlaybackPosition();
                    });
                    break;
                case MediaPlayer.Event.EndReached:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        // The end of the movie is reported through the same text view that shows
                        // errors.
                        showErrorMessage(true, "Playback ended.");
                        savePlaybackPosition();
                        updatePlayPauseBtn();
                    });
                    break;
                case MediaPlayer.Event.LengthChanged:
                    runOnUiThread(this::onLengthChanged);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    runOnUiThread(this::onPositionChanged);
                    break;
            }
        });

        updateDateTime();
        // The clock updates once now and then every 1000 ms through this self-reposting runnable,
        // which onDestroy removes.
        dateTimeRunnable = () -> {
            updateDateTime();
            timeHandler.postDelayed(dateTimeRunnable, 1000);
        };
        timeHandler.postDelayed(dateTimeRunnable, 1000);

        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        // Steps of 10,000 ms in either direction, clamped by seekBy.
        btnBackward.setOnClickListener(v -> seekBy(-10_000));
        btnForward.setOnClickListener(v -> seekBy(10_000));
        btnVolume.setOnClickListener(v -> showVolumeDialog());
        btnSubtitles.setOnClickListener(v -> {
            Toast.makeText(this, "Subtitle selection not implemented yet.", Toast.LENGTH_SHORT).show();
        });
        btnFullScreen.setOnClickListener(v -> {
            if (isFullScreen) {
                exitFullScreen();
                btnFullScreen.setImageResource(R.drawable.ic_wmp_fullscreen);
            } else {
                enterFullScreen();
                btnFullScreen.setImageResource(R.drawable.ic_wmp_fullscreen_exit);
            }
        });
        btnPiP.setOnClickListener(v -> {
            enterPiPMode();
        });

        // Seek bar values are milliseconds, because onLengthChanged sets its max to the movie
        // length.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the thumb is dragged, only the time label follows it; the player is not
                // moved yet.
                if (fromUser && movieDuration > 0)
                    timePosition.setText(formatTime(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeeking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied once, when the thumb is released, and only if the length is
                // known and the media is seekable.
                if (movieDuration > 0 && vlcMediaPlayer != null && vlcMediaPlayer.isSeekable())
                    vlcMediaPlayer.setTime(seekBar.getProgress());
                isUserSeeking = false;
                scheduleHideControls();
            }
        });

        vlcVideoLayout.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN toggles and is consumed; other actions return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                toggleControlsVisibility();
                return true;
            }
            return false;
        });

        // isControlsVisible is still false here, so this only clears the handler and queues no
        // hide.
        scheduleHideControls();
        savedPositionMs = PlaybackHistoryManager.getPosition(this, movieUrl);
        // The prompt appears only above 5000 ms of saved progress, so 4000 ms starts from the
        // beginning without asking.
        if (savedPositionMs > 5000L) {
            // The dialog cannot be cancelled and both buttons call playMovie, so playback waits
            // for the user's choice.
            new AlertDialog.Builder(this)
                    .setTitle("Resume Playback")
                    .setMessage("Would you like to resume where you left off?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // Arms the resume state that trySeekToResume consumes on the first
                        // suitable Playing event.
                        shouldResume = true;
                        didSeek = false;
                        pendingSeekMs = savedPositionMs;
                        seekRetryCount = 0;
                        playMovie(movieUrl);
                        Toast.makeText(this, "Preparing to resume at " + formatTime(savedPositionMs), Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("No", (dialog, which) -> {
                        // Clears any resume state, so playback starts from the beginning.
                        shouldResume = false;
                        didSeek = false;
                        pendingSeekMs = 0L;
                        seekRetryCount = 0;
                        playMovie(movieUrl);
                    })
                    .setCancelable(false)
                    .show();
        } else {
            playMovie(movieUrl);
        }
    }

    /* --- ASPECT RATIO --- */
    private void toggleAspectRatio() {
        // Advances the mode one step around the four-mode cycle.
        switch (currentAspectRatio) {
            case FIT -> setAspectRatio(AspectRatioMode.FILL);
            case FILL -> setAspectRatio(AspectRatioMode.SIXTEEN_NINE);
            case SIXTEEN_NINE -> setAspectRatio(AspectRatioMode.FOUR_THREE);
            case FOUR_THREE -> setAspectRatio(AspectRatioMode.FIT);
        }
    }
    /**
     * Every mode sets scale 0, the LibVLC value for fitting the video to the view, and differs
     * only in the forced aspect ratio.
     */
    private void setAspectRatio(AspectRatioMode mode) {
        currentAspectRatio = mode;
        String label = "";
        switch (mode) {
            case FIT -> {
                // A null ratio drops any forced ratio, so the video keeps its own shape.
                vlcMediaPlayer.setAspectRatio(null);
                vlcMediaPlayer.setScale(0);
                label = "Fit";
            }
            case FILL -> {
                // The view's own shape, so the picture is stretched to fill it.
                vlcMediaPlayer.setAspectRatio(vlcVideoLayout.getWidth() + ":" + vlcVideoLayout.getHeight());
                vlcMediaPlayer.setScale(0);
                label = "Fill";
            }
            case SIXTEEN_NINE -> {
                vlcMediaPlayer.setAspectRatio("16:9");
                vlcMediaPlayer.setScale(0f);
                label = "16:9";
            }
            case FOUR_THREE -> {
                vlcMediaPlayer.setAspectRatio("4:3");
                vlcMediaPlayer.setScale(0f);
                label = "4:3";
            }
        }
        // The toast shows the label of the mode just applied.
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
    }

    /* --- FAVORITES --- */
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        favoriteMovieUrls.clear();
        // Copies the stored entries into the field rather than keeping the returned set, so later
        // add and remove calls change only the local copy.
        favoriteMovieUrls.addAll(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
        isFavorite = favoriteMovieUrls.contains(movieUrl);
    }
    private void saveFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The whole set is written again; apply() commits in the background.
        editor.putStringSet(FAVORITES_KEY, favoriteMovieUrls);
        editor.apply();
    }
    private void updateFavoriteIcon() {
        if (favoriteIcon == null) return;
        // Recomputes the flag from the set, so the icon always follows the set.
        isFavorite = favoriteMovieUrls.contains(movieUrl);
        favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        favoriteIcon.setAlpha(1.0f);
    }
    private void addFavorite() {
        isFavorite = true;
        // Adding an entry that is already present leaves the set unchanged, but it is still saved
        // and the toast still shows.
        favoriteMovieUrls.add(movieUrl);
        saveFavorites();
        updateFavoriteIcon();
        Toast.makeText(this, "Added to favorites", Toast.LENGTH_SHORT).show();
    }
    private void removeFavorite() {
        isFavorite = false;
        // Removing an absent entry is a no-op on the set; the save and toast still happen.
        favoriteMovieUrls.remove(movieUrl);
        saveFavorites();
        updateFavoriteIcon();
        Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show();
    }

    /* --- USERNAME --- */
    private String extractUsernameFromUrl(String url) {
        if (url == null) return "";
        try {
            String[] parts = url.split("/");
            for (int idx = 0; idx < parts.length; idx++) {
                if (parts[idx].equals("movie")) {
                    if (idx + 1 < parts.length) return parts[idx + 1];
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /* --- VOLUME --- */
    private void showVolumeDialog() {
        if (vlcMediaPlayer == null) return;
        // Falls back to 100 when reading the volume throws.
        int currentVolume = 100;
        try {
            currentVolume = vlcMediaPlayer.getVolume();
        } catch (Exception ignored) {}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Volume");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 12);

        TextView volText = new TextView(this);
        volText.setText(String.format(Locale.getDefault(), "%d%%", currentVolume));
        volText.setGravity(Gravity.CENTER_HORIZONTAL);
        volText.setTextSize(18);

        SeekBar volBar = new SeekBar(this);
        // The range is 0 to 100, and each value is passed to setVolume unchanged.
        volBar.setMax(100);
        volBar.setProgress(currentVolume);

        layout.addView(volBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(volText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(layout);

        // OK only dismisses the dialog, because every change was already applied while dragging.
        builder.setPositiveButton("OK", (d, w) -> d.dismiss());

        AlertDialog dialog = builder.create();

        // The listener is attached after setProgress, so showing the current volume does not call
        // setVolume.
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                try {
                    if (vlcMediaPlayer != null) {
                        vlcMediaPlayer.setVolume(progress);
                    }
                } catch (Exception ignored) {}
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        dialog.show();
    }

    /* ---------------- PLAYBACK CONTROLS ---------------- */
    private void togglePlayPause() {
        if (vlcMediaPlayer == null) return;
        try {
            // The decision follows the player's own isPlaying state, not the icon.
            if (vlcMediaPlayer.isPlaying()) vlcMediaPlayer.pause();
            else vlcMediaPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "togglePlayPause: " + e.getMessage());
        }
        // The Playing and Paused events call updatePlayPauseBtn again, so the icon settles on the
        // state the player reports.
        updatePlayPauseBtn();
        scheduleHideControls();
    }
    private void updatePlayPauseBtn() {
        if (vlcMediaPlayer == null || btnPlayPause == null) return;
        try {
            boolean playing = vlcMediaPlayer.isPlaying();
            btnPlayPause.setImageResource(playing ? R.drawable.ic_wmp_pause : R.drawable.ic_wmp_play);
        } catch (Exception e) {
            Log.e(TAG, "updatePlayPauseBtn: " + e.getMessage());
        }
    }
    /**
     * Clamps the target to the range from 0 to the movie length: at 4000 ms a backward step of
     * 10,000 gives -6000, which becomes 0.
     */
    private void seekBy(int ms) {
        if (vlcMediaPlayer != null && vlcMediaPlayer.isSeekable() && movieDuration > 0) {
            long pos = vlcMediaPlayer.getTime() + ms;
            if (pos < 0) pos = 0;
            if (pos > movieDuration) pos = movieDuration;
            vlcMediaPlayer.setTime(pos);
        }
        // Restarts the auto-hide countdown even when no seek happened.
        scheduleHideControls();
    }
    private void onLengthChanged() {
        if (vlcMediaPlayer == null) return;
        movieDuration = vlcMediaPlayer.getLength();
        // The int cast caps the seek bar at Integer.MAX_VALUE ms, which is roughly 596 hours.
        seekBar.setMax((int) movieDuration);
        timeDuration.setText(formatTime(movieDuration));
    }
    private void onPositionChanged() {
        // Skipped while the length is unknown or the user is dragging the thumb.
        if (vlcMediaPlayer == null || movieDuration <= 0 || isUserSeeking) return;
        long pos = vlcMediaPlayer.getTime();
        seekBar.setProgress((int) pos);
        timePosition.setText(formatTime(pos));
    }
    /**
     * Polls every 500 ms, alongside the PositionChanged events, and updates only while playing.
     */
    private void startSeekBarUpdater() {
        if (seekBarUpdater != null) timeHandler.removeCallbacks(seekBarUpdater);
        seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                // The loop ends for good once the player is null or the activity is finishing.
                if (vlcMediaPlayer == null || isFinishing()) return;
                try {
                    if (vlcMediaPlayer.isPlaying() && !isUserSeeking) onPositionChanged();
                    timeHandler.postDelayed(this, 500);
                } catch (Exception e) {
                    Log.e(TAG, "SeekBar updater crashed: " + e.getMessage());
                }
            }
        };
        timeHandler.post(seekBarUpdater);
    }

    /* --- CONTROLS --- */
    private void toggleControlsVisibility() {
        // Flips the flag and the bar together, then queues or clears the hide.
        isControlsVisible = !isControlsVisible;
        videoControlsBar.setVisibility(isControlsVisible ? View.VISIBLE : View.GONE);
        scheduleHideControls();
    }
    private void showControls() {
        isControlsVisible = true;
        videoControlsBar.setVisibility(View.VISIBLE);
        scheduleHideControls();
    }
    private void hideControls() {
        isControlsVisible = false;
        videoControlsBar.setVisibility(View.GONE);
    }
    private void scheduleHideControls() {
        // Drops any pending hide, so each interaction restarts the full 3500 ms countdown.
        hideControlsHandler.removeCallbacksAndMessages(null);
        if (isControlsVisible)
            hideControlsHandler.postDelayed(this::hideControls, AUTO_HIDE_DELAY_MS);
    }

    /* --- RESUME --- */
    private static final int PLAYBACK_RETRY_DELAY_MS = 3500;
    private static final int PLAYBACK_RETRY_MAX = 2;
    private int playbackRetryCount = 0;

    private void trySeekToResume() {
        // Every condition must hold; if the first Playing event comes before the media is
        // seekable, the resume stays armed until a later Playing event.
        if (shouldResume && !didSeek && pendingSeekMs > 0 && vlcMediaPlayer != null && vlcMediaPlayer.isSeekable() && playbackStarted) {
            long posNow = vlcMediaPlayer.getTime();
            // Seeks only while playback is still in its first 3500 ms, so the jump happens at the
            // start of the movie.
            if (posNow < 3500) {
                Log.d(TAG, "Seeking to saved position: " + pendingSeekMs);
                vlcMediaPlayer.setTime(pendingSeekMs);
                didSeek = true;
                // didSeek and shouldResume are flipped together, so later Playing events never
                // seek again.
                shouldResume = false;
                resumeSeekHandler.postDelayed(this::checkSeekWorked, 1000);
            }
        }
    }
    /**
     * One second after each seek, compares the actual time with the target, allowing 5000 ms of
     * slack.
     */
    private void checkSeekWorked() {
        if (didSeek && vlcMediaPlayer != null && pendingSeekMs > 0) {
            long currentPos = vlcMediaPlayer.getTime();
            // For a target of 600000 ms, a time of 2000 ms differs by 598000 and triggers a retry,
            // while 601000 ms differs by 1000 and counts as success.
            if (Math.abs(currentPos - pendingSeekMs) > 5000 && seekRetryCount < MAX_SEEK_RETRIES) {
                seekRetryCount++;
                Log.d(TAG, "Seek retry #" + seekRetryCount + " to position: " + pendingSeekMs + " (current: " + currentPos + ")");
                vlcMediaPlayer.setTime(pendingSeekMs);
                resumeSeekHandler.postDelayed(this::checkSeekWorked, 1000);
            } else if (Math.abs(currentPos - pendingSeekMs) > 5000) {
                Log.w(TAG, "Failed to seek after " + seekRetryCount + " attempts. Giving up.");
                Toast.makeText(this, "Could not resume to previous position.", Toast.LENGTH_LONG).show();
                pendingSeekMs = 0L;
            } else {
                Log.d(TAG, "Seek succeeded, playback progressing.");
                pendingSeekMs = 0L;
            }
        }
    }

    /**
     * Converts ms to H:MM:SS or MM:SS: 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
     */
    private String formatTime(long ms) {
        int s = (int) (ms / 1000);
        int h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, sec) : String.format(Locale.getDefault(), "%02d:%02d", m, sec);
    }

    /* ---------------- VLC PLAY & HISTORY ---------------- */
    private void playMovie(String filePath) {
        if (filePath == null) {
            showLoadingSpinner(false);
            showErrorMessage(true, "No file path provided to play.");
            Toast.makeText(this, "File path missing. Cannot play.", Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "playMovie(): Starting movie playback: " + filePath);
        // Reset so that nothing is saved and no resume seek runs until this media reports Playing.
        playbackStarted = false;
        showLoadingSpinner(true);

        File movieFile = new File(filePath);
        // A zero-length file is rejected the same way as a missing one, before the player is
        // touched.
        if (!movieFile.exists() || movieFile.length() == 0) {
            showLoadingSpinner(false);
            showErrorMessage(true, "File not found or is zero bytes.\n\nCannot play offline movie!");
            Toast.makeText(this, "Offline file missing or empty.\nPlease re-download.", Toast.LENGTH_LONG).show();
            return;
        }

        if (vlcMediaPlayer != null) {
            // Stops the current playback and frees the views before the new media is attached.
            vlcMediaPlayer.stop();
            vlcMediaPlayer.detachViews();
        }

        if (libVLC == null || vlcVideoLayout == null || filePath == null) {
            Log.e(TAG, "libVLC, vlcVideoLayout, or path is null!");
            showLoadingSpinner(false);
            return;
        }
        Media media = new Media(libVLC, android.net.Uri.fromFile(movieFile));
        vlcMediaPlayer.attachViews(vlcVideoLayout, null, false, false);
        vlcMediaPlayer.setMedia(media);
        // The local Media reference is released right after setMedia, the usual LibVLC pattern in
        // which the player holds its own reference.
        media.release();
        vlcMediaPlayer.play();
        // The screen stays on during playback; onDestroy clears this.
        vlcVideoLayout.setKeepScreenOn(true);
        Log.d(TAG, "MediaPlayer.play() called");
    }

    /**
     * Writes the current time to history under movieUrl, as "series" when the is_series_episode
     * extra is true and "movie" otherwise.
     */
    private void savePlaybackPosition() {
        try {
            // Does nothing before the first Playing event, so a fresh player's time is never
            // stored.
            if (vlcMediaPlayer == null || movieUrl == null || !playbackStarted) return;
            long pos = vlcMediaPlayer.getTime();
            String type = getIntent().getBooleanExtra("is_series_episode", false) ? "series" : "movie";
            PlaybackHistoryManager.savePosition(this, currentUsername, movieUrl, movieName, pos, type);
            Log.d(TAG, "Saved playback position: " + pos + " ms for " + movieName);
        } catch (Exception e) {
            Log.e(TAG, "Error saving playback position", e);
        }
    }

    private void showLoadingSpinner(boolean show) {
        if (loadingSpinner != null) loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    private void showErrorMessage(boolean show, String message) {
        if (errorMessageView != null) {
            errorMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
            // A null message keeps whatever text the view already shows.
            if (show && message != null) errorMessageView.setText(message);
        }
    }
    private void updateDateTime() {
        // The pattern gives weekday, day, short month, year and 24-hour time in the device locale.
        String dt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date());
        if (playerDateTime != null) playerDateTime.setText(dt);
    }
    private void enableImmersiveMode() {
        // Draws the content behind the bars, hides the status and navigation bars, and lets a
        // swipe show them briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /* ---------------- FULLSCREEN ---------------- */
    private void clearAllPaddings() {
        // Zeros the padding on the content root, the top bar, the video layout and the player
        // root, so the video area can reach the screen edges.
        View decor = findViewById(android.R.id.content);
        if (decor != null) decor.setPadding(0, 0, 0, 0);
        if (topBar != null) topBar.setPadding(0, 0, 0, 0);
        if (vlcVideoLayout != null) vlcVideoLayout.setPadding(0, 0, 0, 0);
        View playerRoot = findViewById(R.id.playerRootLinear);
        if (playerRoot != null) playerRoot.setPadding(0, 0, 0, 0);
    }
    private void enterFullScreen() {
        // Hides the sidebar and the top bar, then hides the system bars through the video view's
        // insets controller.
        isFullScreen = true;
        channelSidebar.setVisibility(View.GONE);
        if (topBar != null) topBar.setVisibility(View.GONE);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        clearAllPaddings();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), vlcVideoLayout);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    private void exitFullScreen() {
        enableImmersiveMode();
        isFullScreen = false;
        // Brings the sidebar and the top bar back, then asks the content root and the top bar to
        // apply the window insets again.
        channelSidebar.setVisibility(View.VISIBLE);
        if (topBar != null) topBar.setVisibility(View.VISIBLE);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        View decor = findViewById(android.R.id.content);
        if (decor != null) ViewCompat.requestApplyInsets(decor);

        if (topBar != null) ViewCompat.requestApplyInsets(topBar);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), vlcVideoLayout);
        controller.show(WindowInsetsCompat.Type.systemBars());
        enableImmersiveMode();
    }

    private void enterPiPMode() {
        // Uses default parameters; onPictureInPictureModeChanged rearranges the views when the
        // mode changes.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        enterPictureInPictureMode(builder.build());
    }

    private void setupQualityButtons() {
        if (qualitySelectionBar == null) return;
        qualitySelectionBar.setVisibility(View.GONE);
        // Styles each quality button as selected or not and binds its tap; this runs again on each
        // selection to move the highlight.
        for (int i = 0; i < qualities.length; i++) {
            String quality = qualities[i];
            int btnId = getQualityBtnId(quality);
            TextView btn = findViewById(btnId);
            if (btn != null) {
                btn.setBackgroundResource(quality.equals(currentQuality) ? R.drawable.bg_quality_selected : R.drawable.bg_quality_btn);
                btn.setTextColor(quality.equals(currentQuality) ? 0xFFFF356C : 0xFFFFFFFF);
                btn.setOnClickListener(v -> selectQuality(quality));
            }
        }
    }
    private int getQualityBtnId(String quality) {
        // Any string without a matching case, "Auto" included, resolves to the Auto button.
        return switch (quality) {
            case "360p" -> R.id.btnQuality360p;
            case "480p" -> R.id.btnQuality480p;
            case "540p" -> R.id.btnQuality540p;
            case "576p" -> R.id.btnQuality576p;
            case "720p" -> R.id.btnQuality720p;
            case "1080p" -> R.id.btnQuality1080p;
            default -> R.id.btnQualityAuto;
        };
    }
    private void selectQuality(String quality) {
        // Stores the choice, updates the label, restyles the buttons and closes the bar.
        currentQuality = quality;
        txtCurrentQuality.setText(quality);
        setupQualityButtons();
        hideQualityBar();
        Toast.makeText(this, "Quality set to " + quality, Toast.LENGTH_SHORT).show();
    }
    private void toggleQualityBar() {
        // The bar stays VISIBLE during its fade-out, so a tap in that time takes the hide branch
        // again.
        if (qualitySelectionBar.getVisibility() == View.VISIBLE) {
            hideQualityBar();
        } else {
            showQualityBar();
        }
    }
    private void showQualityBar() {
        // Fades in from alpha 0 over 240 ms.
        qualitySelectionBar.setAlpha(0f);
        qualitySelectionBar.setVisibility(View.VISIBLE);
        qualitySelectionBar.animate()
                .alpha(1f)
                .setDuration(240)
                .start();
        // Drops the hide an earlier opening left waiting, so it cannot close this one early.
        qualitySelectionBar.removeCallbacks(hideQualityBarRunnable);
        qualitySelectionBar.postDelayed(hideQualityBarRunnable, AUTO_HIDE_DELAY_MS);
    }
    private void hideQualityBar() {
        // Does nothing when the bar is already hidden; otherwise it fades out over 180 ms and only
        // becomes GONE when the fade ends.
        if (qualitySelectionBar.getVisibility() != View.VISIBLE) return;
        qualitySelectionBar.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> qualitySelectionBar.setVisibility(View.GONE))
                .start();
    }

    private void updateSpeedDisplay(double speed) {
        if (txtInternetSpeed != null) {
            // At or below 0.1 the text reads "Offline"; from 3.5 up one color is used and below it
            // another, so 2.5 shows "2.50 Mbps" in the lower color.
            if (speed > 0.1) {
                // Locale.US keeps the decimal point a dot in every locale.
                txtInternetSpeed.setText(String.format(Locale.US, "%.2f Mbps", speed));
                if (speed >= 3.5) {
                    txtInternetSpeed.setTextColor(0xFF19FA68);
                } else {
                    txtInternetSpeed.setTextColor(0xFFFFA000);
                }
            } else {
                txtInternetSpeed.setText("Offline");
                txtInternetSpeed.setTextColor(0xFFFF3333);
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration config) {
        super.onPictureInPictureModeChanged(isInPiP, config);
        // Inside picture-in-picture the sidebar, the top bar and the controls are hidden.
        if (isInPiP) {
            channelSidebar.setVisibility(View.GONE);
            if (topBar != null) topBar.setVisibility(View.GONE);
            hideControls();
        } else {
            // When picture-in-picture ends, the sidebar and the top bar return only outside full
            // screen, the controls are shown with a fresh auto-hide, and the position is saved.
            if (!isFullScreen) channelSidebar.setVisibility(View.VISIBLE);
            if (topBar != null && !isFullScreen) topBar.setVisibility(View.VISIBLE);
            showControls();
        }
        if (!isInPiP) savePlaybackPosition();
    }

    @Override
    public void onBackPressed() {
        // The position is saved before leaving; onPause and onStop save it again as the activity
        // winds down.
        savePlaybackPosition();
        super.onBackPressed();
    }
    @Override
    protected void onPause() {
        savePlaybackPosition();
        super.onPause();
    }
    @Override
    protected void onStop() {
        savePlaybackPosition();
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The position is saved first, while the player still exists.
        savePlaybackPosition();
        // The queued runnables are removed before release, so none of them runs against a freed
        // player.
        if (seekBarUpdater != null)
            timeHandler.removeCallbacks(seekBarUpdater);
        if (dateTimeRunnable != null)
            timeHandler.removeCallbacks(dateTimeRunnable);
        if (hideControlsHandler != null)
            hideControlsHandler.removeCallbacksAndMessages(null);
        if (resumeSeekHandler != null)
            resumeSeekHandler.removeCallbacksAndMessages(null);
        if (vlcVideoLayout != null)
            vlcVideoLayout.setKeepScreenOn(false);
        // The player is stopped, detached and released before LibVLC, since it was built from that
        // engine.
        if (vlcMediaPlayer != null) {
            try {
                vlcMediaPlayer.stop();
                vlcMediaPlayer.detachViews();
                vlcMediaPlayer.release();
            } catch (Exception ignored) {}
            vlcMediaPlayer = null;
        }
        if (libVLC != null) {
            try {
                libVLC.release();
            } catch (Exception ignored) {}
            libVLC = null;
        }
        if (speedTestHelper != null) {
            // Stops the speed test whose callback updates this screen.
            speedTestHelper.stop();
        }
        super.onDestroy();
    }
}
