/*
 * Plays one movie or series episode through LibVLC full screen, with its own transport controls,
 * seek bar, subtitle and volume dialogs, aspect-ratio cycling, picture-in-picture, a quality
 * picker and announcement overlays. onCreate reads the stream URL and metadata from the launching
 * intent and builds the titles. It loads favourites from local prefs and then from a cloud
 * endpoint, and starts playback, first offering to resume from a position PlaybackHistoryManager
 * stored earlier. VLC events then drive the spinner, error text, seek bar and resume seek, and the
 * end of a series episode can launch the next one from a JSON list in a new instance. The position
 * is saved on a five-minute timer and on each lifecycle exit. Paid accounts can download the file
 * through OkHttpDownloader or the system DownloadManager, and each path records a DownloadItem
 * whose expiry is two days, capped by the subscription end.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Keeps all player, favourite, download and announcement state in fields. VLC events, worker
 * threads and download listeners post their view changes through runOnUiThread, so views are only
 * touched on the UI thread.
 */
public class MoviePlayerActivity extends BaseActivity {

    public static final String TAG = "MoviePlayerActivity";
    /**
     * Read by handleDownload to pick the download path. True uses startOkHttpMovieDownload, which
     * writes into the app's own GPlay folder. False uses the system DownloadManager, which writes
     * into public Downloads. The field is static and mutable, so a change affects every instance
     * in the process.
     */
    public static boolean USE_OKHTTP_DOWNLOAD = true; // Set false to use Android DownloadManager

    // --- UI Elements ---
    private View announcementBanner;
    private TextView announcementBannerText;
    private ImageButton btnPiP, btnDownload, btnFullScreen, btnSubtitles;

    private TextView moviePlot;
    private String moviePlotText;
    private String posterUrl;
    private TranslationManager tm;
    private LinearLayout topBar;
    private ImageView favoriteIcon;
    // Quality bar views
    private TextView txtInternetSpeed, txtCurrentQuality;
    private LinearLayout qualitySelectionBar;

    // Download system
    private DownloadManager manager;
    /**
     * Id returned by DownloadManager.enqueue for the active system download, or -1 when there is
     * none. The completion receiver ignores broadcasts carrying any other id, and the progress
     * poll does its work only while this is above zero.
     */
    private long currentDownloadId = -1;
    private BroadcastReceiver downloadReceiver;
    private int currentDownloadAttempt = 1;
    /**
     * Runs downloadProgressRunnable every 400 ms. hideProgressDialog removes that runnable, and
     * that removal is what ends the poll.
     */
    private Handler progressDialogHandler = new Handler();
    private Runnable downloadProgressRunnable;
    /**
     * downloadProgressDialog and okHttpDownloader are separate from downloadDialog and
     * currentDownloader further down; the OkHttpDownloader path in this class uses only the latter
     * two.
     */
    private DownloadProgressDialog downloadProgressDialog;
    private OkHttpDownloader okHttpDownloader;
    private static final int MAX_DOWNLOAD_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2200L;
    // Player & UI
    private VLCVideoLayout vlcVideoLayout;
    private ProgressBar loadingSpinner;
    private TextView errorMessageView;
    private TextView playerMovieTitle;
    private TextView topBarMovieTitle;
    private TextView playerDateTime;
    private LinearLayout channelSidebar;
    private LinearLayout videoControlsBar;
    private SeekBar seekBar;
    private TextView timePosition, timeDuration;

    private ImageButton btnPlayPause, btnBackward, btnForward, btnVolume;

    // VLC Core
    private MediaPlayer vlcMediaPlayer;
    private LibVLC libVLC;
    /**
     * A second LibVLC instance and player, used only for the short banner video, so the banner
     * plays over the movie without touching vlcMediaPlayer. Both are created fresh in
     * showVlcVideoBanner and released in hideVlcVideoBanner.
     */
    private LibVLC bannerLibVLC;
    private MediaPlayer bannerVlcMediaPlayer;
    private FrameLayout bannerContainer;
    private VLCVideoLayout bannerVlcVideoLayout;
    // States & Handlers
    private Handler timeHandler = new Handler(), hideControlsHandler = new Handler();
    private boolean isFullScreen = false;
    /**
     * Set true by the Playing event and set false by playMovie and before a download starts.
     * savePlaybackPosition writes nothing while it is false, so a time of 0 from a player that has
     * not started yet never overwrites a stored position.
     */
    private boolean playbackStarted = false;
    /**
     * Holds only the one-second checkSeekWorked follow-ups, which onDestroy clears.
     */
    private Handler resumeSeekHandler = new Handler();
    /**
     * Set just before finishing in favour of the next episode, so that onDestroy of this instance
     * skips AnnouncementManager.stop().
     */
    private boolean handedOverAnnouncements = false;
    /**
     * Kept as a field because removeCallbacks matches by identity. A new method reference created
     * at each call would never match the one already posted.
     */
    private final Runnable hideQualityBarRunnable = this::hideQualityBar;
    private String movieName, movieUrl;
    private String currentUsername = "";
    /**
     * Local copy of the string set stored in GPlayPrefs. Whether movieUrl is in this set is what
     * isFavorite and the heart icon show.
     */
    private Set<String> favoriteMovieUrls = new HashSet<>();
    private boolean isFavorite = false;
    // Resume playback variables
    private boolean shouldResume = false;
    private boolean didSeek = false;
    private long pendingSeekMs = 0L;
    private int seekRetryCount = 0;
    private static final int MAX_SEEK_RETRIES = 2;
    /**
     * Period of playbackSaveRunnable, which posts itself again after each save. onPause and onStop
     * remove it, and onResume posts it again.
     */
    private static final long PLAYBACK_SAVE_INTERVAL_MS = 300000; // 5 mins in ms
    private static final int PLAYBACK_RETRY_DELAY_MS = 3500;
    private static final int PLAYBACK_RETRY_MAX = 2; // Retry twice
    /**
     * Matched in onRequestPermissionsResult, where a grant under this code starts the
     * DownloadManager path at once.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 404;
    private static final String PREFS_NAME = "GPlayPrefs";
    private static final String FAVORITES_KEY = "favorites_movies";
    /**
     * One endpoint serves both the GET lookup (action=get) and the POST save or delete
     * (action=save or action=delete). The action parameter tells them apart.
     */
    private static final String FAVORITE_API_URL =
            "https://favorites.example/appData/favorites.php";
    private ProgressDialog progressDialog;
    private SpeedTestHelper speedTestHelper;
    private boolean isControlsVisible = false;
    /**
     * The same delay hides both the controls bar and the quality bar.
     */
    private static final int AUTO_HIDE_DELAY_MS = 3500;
    /**
     * Length in ms, taken from VLC's LengthChanged event. It stays 0 until that event, and while
     * it is 0 the skip buttons, the seek-bar release and onPositionChanged all do nothing.
     */
    private long movieDuration = 0;
    /**
     * True from touch start to touch stop on the seek bar, so position updates don't move the
     * thumb from under the finger.
     */
    private boolean isUserSeeking = false;
    private Runnable seekBarUpdater, dateTimeRunnable;
    /**
     * setupQualityButtons walks the labels in this order. Each label maps to a button in
     * getQualityBtnId and to a translation key, "quality_" plus the lowercased label, e.g. 720p
     * gives quality_720p.
     */
    private String[] qualities = {"Auto", "360p", "480p", "540p", "576p", "720p", "1080p"};
    private String currentQuality = "Auto";
    private enum AspectRatioMode { FIT, FILL, SIXTEEN_NINE, FOUR_THREE }
    private AspectRatioMode currentAspectRatio = AspectRatioMode.FIT;
    /**
     * wasPlayingBeforeAnnouncement records whether to restart playback after a video announcement.
     * isPlayingAnnouncement stops a second announcement video from opening while one is showing.
     */
    private boolean wasPlayingBeforeAnnouncement = false;
    private boolean isPlayingAnnouncement = false;
    private int playbackRetryCount = 0;
    /**
     * Allows only one banner at a time. showVlcVideoBanner sets it first, and hideVlcVideoBanner
     * clears it first, so a second hide call returns at once.
     */
    private boolean isBannerActive = false;
    /**
     * Both are set by the surface callbacks in onCreate. On destroy the current time is stored and
     * the views are detached. On re-creation the views are attached again and playback seeks back
     * to that time.
     */
    private boolean surfaceLost = false;
    private boolean isFinishingByUser = false;
    private long lastPlaybackPosition = 0L;
    /**
     * Compared with times in seconds. Set through setSubscriptionEnd. A value of 0 or less counts
     * as unknown, and the two-day download expiry is then used uncapped.
     */
    public static long SUBSCRIPTION_END_TIMESTAMP;
    /**
     * Becomes 2*24*60*60 = 172800 seconds for stored expiries and 172800000 ms for the expiry
     * shown in toasts.
     */
    public static final int DOWNLOAD_EXPIRY_DAYS = 2;
    private boolean isPaidAccount = false;
    // Helper to get extension from URL
    private String getExtensionFromUrl(String url) {
        if (url == null) return "mp4";
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        int dot = url.lastIndexOf('.');
        if (dot == -1) return "mp4";
        String ext = url.substring(dot + 1).toLowerCase(Locale.US);
        if (ext.matches("^[a-z0-9]{2,5}$"))
            return ext;
        return "mp4";
    }

    /**
     * Lists the extensions whose MIME subtype differs from the extension itself. Any other
     * extension becomes "video/" plus the extension, so mp4 gives video/mp4 and ts gives video/ts.
     */
    private String getMimeTypeForExtension(String ext) {
        switch (ext) {
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "webm": return "video/webm";
            case "mpg":
            case "mpeg": return "video/mpeg";
            case "mov": return "video/quicktime";
            case "wmv": return "video/x-ms-wmv";
            case "flv": return "video/x-flv";
            case "3gp": return "video/3gpp";
            default: return "video/" + ext;
        }
    }
    private Runnable playbackSaveRunnable;
    private Handler playbackSaveHandler = new Handler();
    // === Download & Subscription ===
    public static void setSubscriptionEnd(long endTimestamp) {
        SUBSCRIPTION_END_TIMESTAMP = endTimestamp;
    }
    /**
     * Used by the OkHttpDownloader path. onPause and onDestroy dismiss the dialog and cancel the
     * downloader, so leaving the screen ends such a download.
     */
    private DownloadProgressDialog downloadDialog = null;
    private OkHttpDownloader currentDownloader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLogger.install(this);
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);
        tm = TranslationManager.getInstance(this);

        if (UiUtils.isTV(this)) UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);

        announcementBanner = findViewById(R.id.announcementBanner);
        announcementBannerText = findViewById(R.id.announcementBannerText);
        // Starts hidden. Each text announcement shows it for 10 s.
        if (announcementBanner != null) announcementBanner.setVisibility(View.GONE);

        btnDownload = findViewById(R.id.btnDownload);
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
        btnAspectRatio.setOnClickListener(v -> toggleAspectRatio());
        ImageView btnBack = findViewById(R.id.btnGoBack);
        btnBack.setOnClickListener(v -> onBackPressed());

        // Quality bar views
        txtInternetSpeed = findViewById(R.id.txtInternetSpeed);
        txtCurrentQuality = findViewById(R.id.txtCurrentQuality);
        qualitySelectionBar = findViewById(R.id.qualitySelectionBar);

        // Hides the bar and styles the buttons so "Auto" shows as selected before the label below
        // displays it.
        setupQualityButtons();
        txtCurrentQuality.setText(currentQuality);

        txtCurrentQuality.setOnClickListener(v -> toggleQualityBar());

        // Every callback posts its view work through runOnUiThread before touching the banner or
        // the player.
        AnnouncementManager.getInstance().setListener(new AnnouncementManager.AnnouncementListener() {
            @Override
            public void onTextAnnouncement(final String message) {
                runOnUiThread(() -> {
                    if (announcementBanner != null && announcementBannerText != null) {
                        announcementBannerText.setText(message);
                        announcementBanner.setVisibility(View.VISIBLE);
                        // Each message posts its own hide 10 s later, and no earlier hide is
                        // cancelled. When two messages arrive close together, the banner goes away
                        // 10 s after the first one.
                        announcementBanner.postDelayed(() -> announcementBanner.setVisibility(View.GONE), 10000);
                    }
                });
            }

            @Override
            public void onVideoAnnouncement(final String folderPath) {
                runOnUiThread(() -> {
                    // Ignored while an announcement video is already showing. Whether the movie
                    // was playing is read before pausing, so onFinished restarts playback only if
                    // it was running.
                    if (!isPlayingAnnouncement) {
                        wasPlayingBeforeAnnouncement = vlcMediaPlayer != null && vlcMediaPlayer.isPlaying();
                        if (vlcMediaPlayer != null) vlcMediaPlayer.pause();
                        isPlayingAnnouncement = true;

                        AnnouncementVideoDialog.show(MoviePlayerActivity.this, folderPath,
                                new AnnouncementVideoDialog.OnFinishedListener() {
                                    @Override
                                    public void onFinished() {
                                        if (wasPlayingBeforeAnnouncement && vlcMediaPlayer != null)
                                            vlcMediaPlayer.play();
                                        isPlayingAnnouncement = false;
                                    }
                                });
                    }
                });
            }

            @Override
            public void onVideoBannerAnnouncement(final String folderPath) {
                runOnUiThread(() -> {
                    showVlcVideoBanner(folderPath);
                });
            }
        });

        AnnouncementManager.getInstance().start();

        // Each speed reading is posted to the UI thread before updateSpeedDisplay changes the
        // label.
        speedTestHelper = new SpeedTestHelper(mbps -> runOnUiThread(() -> updateSpeedDisplay(mbps)));
        speedTestHelper.start();

        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Only this extra decides whether downloads are allowed. It defaults to false, so an
        // intent without it blocks downloading.
        isPaidAccount = getIntent().getBooleanExtra("is_paid_account", false);
        movieUrl = getIntent().getStringExtra("movie_url");

        // If series episode, set title as S01E01: Title
        movieName = getIntent().getStringExtra("movie_name");
        String seriesTitle = getIntent().getStringExtra("series_title");
        String episodeTitle = getIntent().getStringExtra("episode_title");
        String season = getIntent().getStringExtra("season");
        String episodeNum = getIntent().getStringExtra("episode_num");
        boolean isSeriesEpisode = getIntent().getBooleanExtra("is_series_episode", false);

        posterUrl = getIntent().getStringExtra("poster_url");
        moviePlotText = getIntent().getStringExtra("movie_plot");

        currentUsername = getIntent().getStringExtra("username");
        // Without a usable username extra, the name is taken from the stream URL path, and it
        // falls back to "" when none is found there.
        if (currentUsername == null || currentUsername.trim().isEmpty()) {
            currentUsername = extractUsernameFromUrl(movieUrl);
        }

        // Keeps only the digits of season and episode. For example, season "Season 2", episode "Ep
        // 5" and title "Pilot" give "S02E05: Pilot" here. The top bar then reads "Show – S02E05:
        // Pilot" while the main title stays "Show".
        if (isSeriesEpisode) {
            String sNum = "";
            String eNum = "";
            if (season != null) sNum = season.replaceAll("[^\\d]", "");
            if (episodeNum != null) eNum = episodeNum.replaceAll("[^\\d]", "");

            String episodeInfo = "";
            if (!sNum.isEmpty() && !eNum.isEmpty()) {
                int sn = Integer.parseInt(sNum);
                int en = Integer.parseInt(eNum);
                episodeInfo = String.format("S%02dE%02d", sn, en);
            } else if (!sNum.isEmpty()) {
                int sn = Integer.parseInt(sNum);
                episodeInfo = String.format("S%02d", sn);
            }
            // Without a season number nothing numeric is shown, even when an episode number
            // exists, and only the episode title (or "") is used.
            if (episodeInfo.isEmpty()) {
                episodeInfo = (episodeTitle != null) ? episodeTitle : "";
            } else {
                episodeInfo += (episodeTitle != null ? ": " + episodeTitle : "");
            }

            // The main title falls back to movieName when series_title is missing or empty. The
            // top-bar title uses "" in that case and then only shows the episode part.
            String mainTitle = seriesTitle != null && !seriesTitle.isEmpty() ? seriesTitle : (movieName != null ? movieName : "");
            String topBarTitle = (seriesTitle != null ? seriesTitle : "") + (episodeInfo.isEmpty() ? "" : (" – " + episodeInfo));

            if (playerMovieTitle != null) playerMovieTitle.setText(mainTitle);
            if (topBarMovieTitle != null) topBarMovieTitle.setText(topBarTitle);

        } else {
            if (playerMovieTitle != null) playerMovieTitle.setText(movieName != null ? movieName : "");
            if (topBarMovieTitle != null) topBarMovieTitle.setText(movieName != null ? movieName : "");
        }

        if (moviePlot != null) moviePlot.setText(moviePlotText != null ? moviePlotText : "");

        // Local state comes first, so the icon is right at once. The cloud check may flip it
        // later, on the UI thread.
        loadFavorites();
        updateFavoriteIcon();
        syncFavoriteStatusFromCloud();

        // Each tap switches state from the current isFavorite, which updateFavoriteIcon keeps in
        // step with the set.
        favoriteIcon.setOnClickListener(v -> {
            if (isFavorite) removeFavorite();
            else addFavorite();
        });

        // --- VLC Setup ---
        ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        options.add("--network-caching=5000");
        options.add("--file-caching=5000");
        options.add("--rtsp-tcp");
        libVLC = new LibVLC(this, options);
        vlcMediaPlayer = new MediaPlayer(libVLC);
        // Binds video output to the layout. playMovie detaches and then re-attaches around each
        // new media.
        vlcMediaPlayer.attachViews(vlcVideoLayout, null, false, false);

        // Handle surface loss and recreation
        SurfaceView surfaceView = findSurfaceView(vlcVideoLayout);
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Acts only after a loss, so the first creation of the surface neither
                    // re-attaches nor seeks.
                    if (surfaceLost) {
                        Log.d(TAG, "Surface recreated, re-attaching VLC video output.");
                        if (vlcMediaPlayer != null) {
                            vlcMediaPlayer.attachViews(vlcVideoLayout, null, false, false);
                            // A stored time of 0 skips the seek.
                            if (lastPlaybackPosition > 0) {
                                vlcMediaPlayer.setTime(lastPlaybackPosition);
                            }
                        }
                        surfaceLost = false;
                    }
                }
                @Override
                public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "Surface destroyed!");
                    surfaceLost = true;
                    if (vlcMediaPlayer != null) {
                        // The time is read before detachViews, while the player is still bound to
                        // its output.
                        lastPlaybackPosition = vlcMediaPlayer.getTime();
                        vlcMediaPlayer.detachViews();
                    }
                }
            });
        } else {
            Log.w(TAG, "Could not find SurfaceView inside VLCVideoLayout. Surface handling not attached.");
        }

        // Every view change in these cases is posted through runOnUiThread. Event types not listed
        // here are only logged.
        vlcMediaPlayer.setEventListener(event -> {
            Log.d(TAG, "VLC MediaPlayer Event: " + event.type);
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    float buffering = event.getBuffering();
                    // Buffering reports a percentage. The spinner shows below 100 and hides at
                    // exactly 100.
                    runOnUiThread(() -> showLoadingSpinner(buffering < 100f));
                    break;
                // Fires on every start, including each resume from pause. trySeekToResume acts at
                // most once because of didSeek, and startSeekBarUpdater replaces any earlier
                // updater instead of adding a second one.
                case MediaPlayer.Event.Playing:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        showErrorMessage(false, null);
                        playbackStarted = true;
                        trySeekToResume();
                        updatePlayPauseBtn();
                        startSeekBarUpdater();
                    });
                    break;
                // The event text plus a logcat dump go to CrashLogger, and the position is saved.
                // savePlaybackPosition still needs playbackStarted, so an error before the first
                // Playing event saves nothing.
                case MediaPlayer.Event.EncounteredError:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        showErrorMessage(true, "Error playing this movie.");
                        String vlcError = event.toString();
                        String logcatDump = CrashLogger.getLogcatDump();
                        CrashLogger.logPlaybackError(this, "VLC playback error: " + vlcError + "\n======= LOGCAT DUMP =======\n" + logcatDump);
                        // Save playback for VLC error
                        savePlaybackPosition();
                    });
                    break;
                // The position is saved first. tryAutoPlayNextEpisode returns true only when it
                // has scheduled a next episode; otherwise the end message is shown in the error
                // view.
                case MediaPlayer.Event.EndReached:
                    runOnUiThread(() -> {
                        showLoadingSpinner(false);
                        savePlaybackPosition();
                        updatePlayPauseBtn();
                        // Try autoplay next episode ONLY if it's a series
                        if (!tryAutoPlayNextEpisode()) {
                            showErrorMessage(true, tm.t("playback_ended"));
                        }
                    });
                    break;
                case MediaPlayer.Event.Paused:
                    runOnUiThread(this::updatePlayPauseBtn);
                    break;
                case MediaPlayer.Event.LengthChanged:
                    runOnUiThread(this::onLengthChanged);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    runOnUiThread(this::onPositionChanged);
                    break;
                default:
                    break;
            }
        });

        // Drawn once right away, then every second by a runnable that posts itself again on
        // timeHandler.
        updateDateTime();
        dateTimeRunnable = () -> {
            updateDateTime();
            timeHandler.postDelayed(dateTimeRunnable, 1000);
        };
        timeHandler.postDelayed(dateTimeRunnable, 1000);

        // --- Controls listeners ---
        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        // The skip buttons move by 10 s each way. seekBy clamps the target to the media's bounds.
        btnBackward.setOnClickListener(v -> seekBy(-10000));
        btnForward.setOnClickListener(v -> seekBy(10000));
        btnVolume.setOnClickListener(v -> showVolumeDialog());
        btnSubtitles.setOnClickListener(v -> showSubtitleSelectionDialog());
        btnDownload.setOnClickListener(v -> handleDownload());
        // The icon shows the action the next tap will do: exit while in full screen, enter
        // otherwise.
        btnFullScreen.setOnClickListener(v -> {
            if (isFullScreen) {
                exitFullScreen();
                btnFullScreen.setImageResource(R.drawable.ic_wmp_fullscreen);
            } else {
                enterFullScreen();
                btnFullScreen.setImageResource(R.drawable.ic_wmp_fullscreen_exit);
            }
        });
        btnPiP.setOnClickListener(v -> enterPiPMode());

        // The bar's max is the length in ms, so its progress is a time in ms. Dragging only
        // updates the label, e.g. progress 2700000 shows "45:00". The real seek happens once on
        // release, and only if the media is seekable.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && movieDuration > 0) timePosition.setText(formatTime(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { isUserSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                if (movieDuration > 0 && vlcMediaPlayer != null && vlcMediaPlayer.isSeekable())
                    vlcMediaPlayer.setTime(seekBar.getProgress());
                isUserSeeking = false;
                scheduleHideControls();
            }
        });

        // Only ACTION_DOWN toggles the controls, and returning true consumes it. Other actions
        // return false and pass on.
        vlcVideoLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                toggleControlsVisibility();
                return true;
            }
            return false;
        });

        // isControlsVisible is still false here, so this only clears pending hides and arms none.
        scheduleHideControls();

        // --- RESUME PLAYBACK LOGIC ---
        long pos = PlaybackHistoryManager.getPosition(this, movieUrl);
        // Kept in a field so the dialog's lambda reads the value fetched here.
        savedPositionMs = pos;
        if (pos > 5000) {
            new AlertDialog.Builder(this)
                    .setTitle(tm.t("resume_playback_title"))
                    .setMessage(tm.t("resume_playback_msg"))
                    .setPositiveButton(tm.t("yes"), (d, w) -> {
                        shouldResume = true;
                        didSeek = false;
                        pendingSeekMs = savedPositionMs;
                        seekRetryCount = 0;
                        playMovie(movieUrl);
                        Toast.makeText(this, tm.t("preparing_resume") + " " + formatTime(pendingSeekMs), Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(tm.t("no"), (d, w) -> {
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

        // Fires for every DownloadManager completion broadcast. Only the id matching
        // currentDownloadId is handled. Its status is then polled on a Handler every 400 ms, up to
        // 25 checks (about 10 s), until it is successful or failed.
        downloadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.i(TAG, "[DownloadManager] BroadcastReceiver fired for intent: " + intent + ", ID: " + id +
                        ", currentDownloadId=" + currentDownloadId);

                if (id != currentDownloadId) {
                    Log.w(TAG, "[DownloadManager] Received broadcast for ID " + id + ", but currentDownloadId is " + currentDownloadId);
                    return;
                }

                // An array, so the anonymous Runnable can change the count across its own reposts.
                final int[] retries = {0};
                final Handler handler = new Handler();
                final Runnable checkDownload = new Runnable() {
                    public void run() {
                        DownloadManager.Query q = new DownloadManager.Query().setFilterById(currentDownloadId);
                        Cursor c = null;
                        try {
                            c = manager.query(q);
                            if (c != null && c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                                String localPath = null;
                                try {
                                    localPath = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                } catch (Exception e) {
                                    Log.w(TAG, "[DownloadManager] COLUMN_LOCAL_URI missing or error: " + e.getMessage());
                                }
                                String fileName;
                                if (localPath != null) {
                                    if (localPath.startsWith("file://")) localPath = localPath.substring(7);
                                    int slash = localPath.lastIndexOf('/');
                                    fileName = slash >= 0 ? localPath.substring(slash + 1) : localPath;
                                } else {
                                    // Fallback if DownloadManager doesn't provide a local URI
                                    String extension = getExtensionFromUrl(movieUrl);
                                    // Every character other than letters, digits, dot and hyphen
                                    // becomes "_". For example, "My Film: Part 2" with an .mp4 URL
                                    // gives "My_Film__Part_2.mp4", the same name
                                    // startMovieDownload built.
                                    fileName = (movieName != null ? movieName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") : "movie") + "." + extension;
                                    File safeFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                                    localPath = safeFile.getAbsolutePath();
                                    Log.w(TAG, "[DownloadManager] DownloadManager returned null localUri. Fallback file path: " + localPath);
                                }
                                Log.d(TAG, "[DownloadManager] checkDownload: status=" + status + ", reason=" + reason +
                                        ", retries=" + retries[0] + ", bytesDownloaded=" + bytes_downloaded + ", bytesTotal=" + bytes_total);

                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    hideProgressDialog();
                                    btnDownload.setEnabled(true);
                                    // The progress poll that would resume them is gone.
                                    AnnouncementManager.getInstance().resume();
                                    // Remove stale references if present
                                    DownloadManagerHelper.removeDownload(context, localPath);
                                    DownloadManagerHelper.removeDownload(context, fileName);

                                    // ---- Calculate expiry and save metadata ----
                                    long downloadTimestamp = System.currentTimeMillis() / 1000;
                                    long internalExpiry = downloadTimestamp + (DOWNLOAD_EXPIRY_DAYS * 24 * 60 * 60);
                                    long userSubscriptionEnd = (SUBSCRIPTION_END_TIMESTAMP > 0) ? SUBSCRIPTION_END_TIMESTAMP : Long.MAX_VALUE;
                                    long finalExpiry = Math.min(internalExpiry, userSubscriptionEnd);

                                    DownloadItem item = new DownloadItem(
                                            fileName,
                                            localPath,
                                            movieName != null ? movieName : fileName,
                                            "movie",
                                            downloadTimestamp,
                                            finalExpiry,
                                            posterUrl
                                    );
                                    // The status every success path in this class stores.
                                    item.status = DownloadItem.STATUS_OK;
                                    DownloadManagerHelper.saveDownload(context, item);

                                    final String finalName = fileName;
                                    final String finalPath = localPath;
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    // finalExpiry is in seconds, so it is multiplied by 1000 for
                                    // Date.
                                    String expiresText = sdf.format(new Date(finalExpiry * 1000L));
                                    runOnUiThread(() -> Toast.makeText(
                                            MoviePlayerActivity.this,
                                            "Download completed & saved:\n" + finalName + "\nPath: " + finalPath + "\nExpires: " + expiresText,
                                            Toast.LENGTH_LONG).show());
                                    Log.i(TAG, "[DownloadManager] Download completed & saved: " + finalName + " | Path: " + finalPath + " | Expires: " + finalExpiry);

                                    currentDownloadAttempt = 1;
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    hideProgressDialog();
                                    btnDownload.setEnabled(true);
                                    AnnouncementManager.getInstance().resume();
                                    // With STATUS_MISSING this takes the removal branch and
                                    // deletes the record stored under the file name.
                                    updateOrRemoveDownloadItem(context, fileName, null, DownloadItem.STATUS_MISSING, 0, null);

                                    String reasonText = "Download failed";
                                    // The same messages as in showDownloadErrorMessage, so keep
                                    // the two lists in step. Any reason not listed keeps the plain
                                    // "Download failed".
                                    switch (reason) {
                                        case DownloadManager.ERROR_UNKNOWN: reasonText = "Download failed: Unknown error"; break;
                                        case DownloadManager.ERROR_FILE_ERROR: reasonText = "Download failed: File I/O error"; break;
                                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: reasonText = "Download failed: Unhandled HTTP code"; break;
                                        case DownloadManager.ERROR_HTTP_DATA_ERROR: reasonText = "Download failed: HTTP error"; break;
                                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS: reasonText = "Download failed: Too many redirects"; break;
                                        case DownloadManager.ERROR_INSUFFICIENT_SPACE: reasonText = "Download failed: Insufficient space"; break;
                                        case DownloadManager.ERROR_DEVICE_NOT_FOUND: reasonText = "Download failed: Device not found"; break;
                                        case DownloadManager.ERROR_CANNOT_RESUME: reasonText = "Download failed: Cannot resume"; break;
                                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS: reasonText = "Download failed: File already exists"; break;
                                    }
                                    final String toastText = reasonText;
                                    runOnUiThread(() -> Toast.makeText(MoviePlayerActivity.this, toastText + ". No more retries.", Toast.LENGTH_LONG).show());
                                    Log.e(TAG, "[DownloadManager] " + toastText + " for " + fileName);

                                    currentDownloadAttempt = 1;
                                } else {
                                    // Still pending or running, wait and check again
                                    if (++retries[0] < 25) {
                                        Log.d(TAG, "[DownloadManager] Not finished yet (status=" + status +"), retry " + retries[0] + "...");
                                        handler.postDelayed(this, 400);
                                    } else {
                                        Log.w(TAG, "[DownloadManager] Still not successful after 25 tries. Giving up.");
                                        File file = new File(localPath);
                                        if (file.exists()) {
                                            Log.w(TAG, "[DownloadManager] File exists after 25 retries. Showing fallback toast.");
                                            final String finalName = fileName;
                                            final String finalPath = localPath;
                                            runOnUiThread(() -> Toast.makeText(
                                                    MoviePlayerActivity.this,
                                                    "Download finished (fallback)!\n" + finalName + "\nPath: " + finalPath + "\n(STATUS not reported by DownloadManager!)",
                                                    Toast.LENGTH_LONG).show());
                                        } else {
                                            runOnUiThread(() -> Toast.makeText(MoviePlayerActivity.this,
                                                    "Download not completed after 25 retries.",
                                                    Toast.LENGTH_LONG).show());
                                        }
                                    }
                                }
                            } else {
                                Log.e(TAG, "[DownloadManager] onReceive: Cursor was null or empty for download ID: " + id + " (retry " + retries[0] + ")");
                                // An empty or null cursor uses the same 25-check budget as an
                                // unfinished status.
                                if (++retries[0] < 25) {
                                    handler.postDelayed(this, 400);
                                } else {
                                    runOnUiThread(() -> Toast.makeText(MoviePlayerActivity.this,
                                            "Download status could not be checked (cursor empty).",
                                            Toast.LENGTH_LONG).show());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[DownloadManager] Exception during checkDownload", e);
                            final String errorMsg = e.getMessage();
                            runOnUiThread(() -> Toast.makeText(MoviePlayerActivity.this,
                                    "Error checking download status: " + errorMsg,
                                    Toast.LENGTH_LONG).show());
                        } finally {
                            // Closed in finally on every pass, including passes that post another
                            // check.
                            if (c != null) c.close();
                        }
                    }
                };
                // The first check runs at once; later ones follow at 400 ms steps.
                handler.post(checkDownload);
            }
        };
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From TIRAMISU on, the not-exported flag is passed. Older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, downloadFilter);
        }

        username = getIntent().getStringExtra("username");
        startHeartbeat();

        // Periodic backup of playback position
        playbackSaveRunnable = new Runnable() {
            @Override
            public void run() {
                savePlaybackPosition();
                playbackSaveHandler.postDelayed(this, PLAYBACK_SAVE_INTERVAL_MS);
            }
        };
        playbackSaveHandler.postDelayed(playbackSaveRunnable, PLAYBACK_SAVE_INTERVAL_MS);
    }

    /**
     * Depth-first search that returns the first SurfaceView in child order, or null when the tree
     * holds none.
     */
    private SurfaceView findSurfaceView(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                SurfaceView s = findSurfaceView(vg.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * Cycles FIT → FILL → 16:9 → 4:3 → FIT, one step per tap.
     */
    private void toggleAspectRatio() {
        switch (currentAspectRatio) {
            case FIT:
                setAspectRatio(AspectRatioMode.FILL);
                break;
            case FILL:
                setAspectRatio(AspectRatioMode.SIXTEEN_NINE);
                break;
            case SIXTEEN_NINE:
                setAspectRatio(AspectRatioMode.FOUR_THREE);
                break;
            case FOUR_THREE:
            default:
                setAspectRatio(AspectRatioMode.FIT);
                break;
        }
    }

    /**
     * Every mode calls setScale(0) and changes only the forced ratio; null removes it. In FILL a
     * 1920 by 1080 layout gives the ratio "1920:1080". The width and height are read at tap time,
     * so a later resize keeps the old ratio until the next tap.
     */
    private void setAspectRatio(AspectRatioMode mode) {
        currentAspectRatio = mode;
        String msg = "";
        switch (mode) {
            case FIT:
                vlcMediaPlayer.setAspectRatio(null);
                vlcMediaPlayer.setScale(0);
                msg = tm.t("fit");
                break;
            case FILL:
                // The view's own shape, so the picture is stretched to fill it.
                vlcMediaPlayer.setAspectRatio(vlcVideoLayout.getWidth() + ":" + vlcVideoLayout.getHeight());
                vlcMediaPlayer.setScale(0);
                msg = tm.t("fill");
                break;
            case SIXTEEN_NINE:
                vlcMediaPlayer.setAspectRatio("16:9");
                vlcMediaPlayer.setScale(0);
                msg = tm.t("sixteen_nine");
                break;
            case FOUR_THREE:
                vlcMediaPlayer.setAspectRatio("4:3");
                vlcMediaPlayer.setScale(0);
                msg = tm.t("four_three");
                break;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void setAspectRatioCustom(View v, int videoW, int videoH) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        int parentW = ((View) v.getParent()).getWidth();
        p.width = parentW;
        p.height = (int) ((float) parentW * videoH / videoW);
        p.gravity = Gravity.CENTER;
        v.setLayoutParams(p);
    }
    /**
     * Copies the stored set into the field instead of keeping it, because a set returned by
     * getStringSet must not be changed in place. A missing key gives an empty set.
     */
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        favoriteMovieUrls.clear();
        favoriteMovieUrls.addAll(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
        isFavorite = favoriteMovieUrls.contains(movieUrl);
    }
    /**
     * apply writes asynchronously. The in-memory field stays the source the UI reads from.
     */
    private void saveFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(FAVORITES_KEY, favoriteMovieUrls);
        editor.apply();
    }
    /**
     * Recomputes isFavorite from the set, so the set decides the icon even if isFavorite was set
     * another way.
     */
    private void updateFavoriteIcon() {
        if (favoriteIcon == null) return;
        isFavorite = favoriteMovieUrls.contains(movieUrl);
        favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        favoriteIcon.setAlpha(1f);
    }
    /**
     * Runs the GET on a worker thread with a 5 s connect and 6 s read timeout. The response is
     * read as {"success": true, "data": [{"stream_url": ...}]}, and an entry matches only on exact
     * equality with movieUrl. Prefs and the icon change, on the UI thread, only when the cloud
     * answered and its result differs from isFavorite; a failed request keeps the local state.
     */
    private void syncFavoriteStatusFromCloud() {
        new Thread(() -> {
            Boolean cloudIsFav = null;
            try {
                String params = "action=get&username=" + Uri.encode(currentUsername) + "&stream_type=movie";
                URL url = new URL(FAVORITE_API_URL + "?" + params);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(6000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    JSONObject res = new JSONObject(sb.toString());
                    if (res.optBoolean("success") && res.has("data")) {
                        // Becomes false only once a reply with success and a data array arrives. A
                        // non-200 status, success false or a missing data field leaves null, and
                        // then nothing changes.
                        cloudIsFav = false;
                        JSONArray arr = res.getJSONArray("data");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject fav = arr.getJSONObject(i);
                            String favoriteUrl = fav.optString("stream_url", "");
                            if (movieUrl != null && movieUrl.equals(favoriteUrl)) {
                                cloudIsFav = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to check favorite status from cloud", e);
            }
            Boolean result = cloudIsFav;
            runOnUiThread(() -> {
                // Compares the boxed cloud result with the local flag, so local prefs are
                // rewritten only when the two disagree.
                if (result != null && result != isFavorite) {
                    if (result) favoriteMovieUrls.add(movieUrl);
                    else favoriteMovieUrls.remove(movieUrl);
                    saveFavorites();
                    updateFavoriteIcon();
                }
            });
        }).start();
    }
    private String extractUsernameFromUrl(String url) {
        if (url == null) return "";
        try {
            String[] parts = url.split("/");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("movie")) {
                    if (i + 1 < parts.length) return parts[i + 1];
                }
            }
        } catch (Exception ignore) {}
        return "";
    }
    /**
     * The local state and icon change at once, and the cloud call runs on a new thread without
     * being awaited. A failed upload is only logged, and the next syncFavoriteStatusFromCloud at
     * start brings local state back to the cloud's.
     */
    private void addFavorite() {
        isFavorite = true;
        favoriteMovieUrls.add(movieUrl);
        saveFavorites();
        updateFavoriteIcon();
        new Thread(() -> saveFavoriteToCloud(true)).start();
        Toast.makeText(this, tm.t("added_to_favorites"), Toast.LENGTH_SHORT).show();
    }
    private void removeFavorite() {
        isFavorite = false;
        favoriteMovieUrls.remove(movieUrl);
        saveFavorites();
        updateFavoriteIcon();
        new Thread(() -> saveFavoriteToCloud(false)).start();
        Toast.makeText(this, tm.t("removed_from_favorites"), Toast.LENGTH_SHORT).show();
    }
    /**
     * Blocks on network I/O, so callers run it on a worker thread. It posts the action, username,
     * stream URL, title and type as URL-encoded fields, with nulls sent as "". The reply is only
     * logged, and any exception is caught and logged.
     */
    private void saveFavoriteToCloud(boolean isAdd) {
        try {
            String method = isAdd ? "save" : "delete";
            StringBuilder data = new StringBuilder();
            data.append("action=").append(method);
            data.append("&username=").append(Uri.encode(currentUsername == null ? "" : currentUsername));
            data.append("&stream_url=").append(Uri.encode(movieUrl == null ? "" : movieUrl));
            data.append("&stream_title=").append(Uri.encode(movieName != null ? movieName : ""));
            data.append("&stream_type=movie");

            URL url = new URL(FAVORITE_API_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(data.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            int respCode = conn.getResponseCode();
            if (respCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                Log.d(TAG, "Favorite cloud sync response: " + sb.toString());
            } else {
                Log.e(TAG, "Cloud favorite sync failed: HTTP " + respCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cloud favorite sync exception: " + e.getMessage());
        }
    }
    // --- Player Control Helpers ---
    private void showVolumeDialog() {
        if (vlcMediaPlayer == null) return;
        int currentVol = 100;
        try { currentVol = vlcMediaPlayer.getVolume(); } catch (Exception ignore) {}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tm != null ? tm.t("volume_control") : "Volume");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 12);
        final TextView valText = new TextView(this);
        valText.setText(String.format(Locale.getDefault(), "%d%%", currentVol));
        valText.setGravity(Gravity.CENTER_HORIZONTAL);
        valText.setTextSize(18f);
        final SeekBar seek = new SeekBar(this);
        seek.setMax(100);
        seek.setProgress(currentVol);
        layout.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(valText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(layout);
        builder.setPositiveButton(tm != null ? tm.t("ok") : "OK", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                valText.setText(String.format(Locale.getDefault(), "%d%%", p));
                try {
                    if (vlcMediaPlayer != null) vlcMediaPlayer.setVolume(p);
                } catch (Exception ignore) {}
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        dialog.show();
    }
    /**
     * items and ids are filled in step, so the index of the clicked row maps back to the VLC track
     * id. A track with id 0 is labelled with the disable_subtitles text. If the current track id
     * is not in the list, selectedIdx stays -1 and no row starts checked.
     */
    private void showSubtitleSelectionDialog() {
        if (vlcMediaPlayer == null) {
            Toast.makeText(this, tm.t("no_player_available"), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaPlayer.TrackDescription[] spuTracks = vlcMediaPlayer.getSpuTracks();
        if (spuTracks == null || spuTracks.length == 0) {
            Toast.makeText(this, tm.t("no_subtitles_available"), Toast.LENGTH_SHORT).show();
            return;
        }
        int currentId = vlcMediaPlayer.getSpuTrack();
        List<String> items = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        int selectedIdx = -1;
        for (int i = 0; i < spuTracks.length; i++) {
            String desc = spuTracks[i].name;
            if (spuTracks[i].id == 0) desc = tm.t("disable_subtitles");
            items.add(desc);
            ids.add(spuTracks[i].id);
            if (spuTracks[i].id == currentId) selectedIdx = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(tm.t("select_subtitle_track"))
                .setSingleChoiceItems(items.toArray(new String[0]), selectedIdx, (dialog, which) -> {
                    int selectedId = ids.get(which);
                    vlcMediaPlayer.setSpuTrack(selectedId);
                    dialog.dismiss();
                    Toast.makeText(this, items.get(which), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(tm.t("cancel"), null)
                .show();
    }
    // --- UI & Logic helpers ---
    private void togglePlayPause() {
        if (vlcMediaPlayer == null) return;
        try {
            if (vlcMediaPlayer.isPlaying()) vlcMediaPlayer.pause();
            else vlcMediaPlayer.play();
        } catch (Exception e) { Log.e(TAG, "togglePlayPause: " + e.getMessage()); }
        updatePlayPauseBtn();
        scheduleHideControls();
    }
    private void updatePlayPauseBtn() {
        if (vlcMediaPlayer == null || btnPlayPause == null) return;
        try {
            boolean playing = vlcMediaPlayer.isPlaying();
            btnPlayPause.setImageResource(playing ? R.drawable.ic_wmp_pause : R.drawable.ic_wmp_play);
        } catch (Exception e) { Log.e(TAG, "updatePlayPauseBtn: " + e.getMessage()); }
    }
    /**
     * Clamps the target to 0 through movieDuration. At 5000 ms, a step back of 10000 lands on 0.
     * Nothing happens before the length is known or when the media can't seek, but the hide timer
     * still restarts.
     */
    private void seekBy(int ms) {
        if (vlcMediaPlayer != null && vlcMediaPlayer.isSeekable() && movieDuration > 0) {
            long pos = vlcMediaPlayer.getTime() + ms;
            if (pos < 0) pos = 0;
            if (pos > movieDuration) pos = movieDuration;
            vlcMediaPlayer.setTime(pos);
        }
        scheduleHideControls();
    }
    /**
     * The seek bar's int max holds the length in ms, which fits media up to about 24 days.
     */
    private void onLengthChanged() {
        if (vlcMediaPlayer != null) {
            movieDuration = vlcMediaPlayer.getLength();
            seekBar.setMax((int) movieDuration);
            timeDuration.setText(formatTime(movieDuration));
        }
    }
    /**
     * Skipped until the length is known and while the user drags, so the seek bar's max and the
     * thumb agree.
     */
    private void onPositionChanged() {
        if (vlcMediaPlayer == null) return;
        if (movieDuration <= 0 || isUserSeeking) return;
        long pos = vlcMediaPlayer.getTime();
        seekBar.setProgress((int) pos);
        timePosition.setText(formatTime(pos));
    }
    /**
     * Polls every 500 ms and moves the bar only while playing, but keeps polling while paused. It
     * stops when the activity is finishing, the player is gone, or an exception skips the repost.
     */
    private void startSeekBarUpdater() {
        if (seekBarUpdater != null) timeHandler.removeCallbacks(seekBarUpdater);
        seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                if (vlcMediaPlayer == null || isFinishing()) return;
                try {
                    if (vlcMediaPlayer.isPlaying()) {
                        if (!isUserSeeking) onPositionChanged();
                    }
                    timeHandler.postDelayed(this, 500);
                } catch (Exception e) {
                    Log.e(TAG, "SeekBar updater crashed: " + e.getMessage());
                }
            }
        };
        timeHandler.post(seekBarUpdater);
    }
    /**
     * Every tap flips visibility and restarts the hide timer. When the result is hidden,
     * scheduleHideControls only clears the timer.
     */
    private void toggleControlsVisibility() {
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
    /**
     * Clears every pending message on hideControlsHandler, then arms a 3.5 s hide only if the
     * controls are showing. Any interaction that calls this restarts the countdown.
     */
    private void scheduleHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
        if (isControlsVisible)
            hideControlsHandler.postDelayed(this::hideControls, AUTO_HIDE_DELAY_MS);
    }
    /**
     * Seeks only near the start, below 3.5 s of playback, so a Playing event after the user has
     * moved on never jumps back. It seeks once, then checks the result a second later.
     */
    private void trySeekToResume() {
        if (shouldResume && !didSeek && pendingSeekMs > 0
                && vlcMediaPlayer != null && vlcMediaPlayer.isSeekable()
                && playbackStarted && vlcMediaPlayer.getTime() < 3500) {
            Log.d(TAG, "Seeking to saved position: " + pendingSeekMs);
            vlcMediaPlayer.setTime(pendingSeekMs);
            didSeek = true;
            shouldResume = false;
            resumeSeekHandler.postDelayed(this::checkSeekWorked, 1000);
        }
    }
    /**
     * A seek counts as landed within 5 s of the target. With a target of 600000, a reading of
     * 598000 succeeds, while 1500 fails and seeks again. That means at most 1 + MAX_SEEK_RETRIES =
     * 3 seeks in all, then the could_not_resume toast.
     */
    private void checkSeekWorked() {
        if (!didSeek || vlcMediaPlayer == null || pendingSeekMs <= 0) return;
        long actualPos = vlcMediaPlayer.getTime();
        boolean failed = Math.abs(actualPos - pendingSeekMs) > 5000;
        if (failed && seekRetryCount < MAX_SEEK_RETRIES) {
            seekRetryCount++;
            Log.d(TAG, "Seek retry #" + seekRetryCount + " to position: " + pendingSeekMs + " (current: " + actualPos + ")");
            vlcMediaPlayer.setTime(pendingSeekMs);
            resumeSeekHandler.postDelayed(this::checkSeekWorked, 1000);
        } else if (failed && seekRetryCount >= MAX_SEEK_RETRIES) {
            Log.w(TAG, "Failed to seek after " + seekRetryCount + " attempts. Giving up.");
            Toast.makeText(this, tm.t("could_not_resume"), Toast.LENGTH_LONG).show();
            pendingSeekMs = 0L;
        } else {
            Log.d(TAG, "Seek succeeded, playback progressing.");
            pendingSeekMs = 0L;
        }
    }
    // --- Utility ---
    private String formatTime(long ms) {
        int s = (int) (ms / 1000);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0) return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.getDefault(), "%02d:%02d", m, sec);
    }
    // --- Playback Core ---
    private void playMovie(String url) {
        Log.d(TAG, "playMovie(): Starting movie playback: " + url);
        playbackStarted = false;
        showLoadingSpinner(true);
        if (vlcMediaPlayer != null) {
            vlcMediaPlayer.stop();
            vlcMediaPlayer.detachViews();
        }
        if (libVLC == null || vlcVideoLayout == null || url == null) {
            Log.e(TAG, "libVLC, vlcVideoLayout, or url is null!");
            showLoadingSpinner(false);
            return;
        }
        Media media = new Media(libVLC, Uri.parse(url));
        vlcMediaPlayer.attachViews(vlcVideoLayout, null, false, false);
        vlcMediaPlayer.setMedia(media);
        media.release();
        vlcMediaPlayer.play();
        vlcVideoLayout.setKeepScreenOn(true);
        Log.d(TAG, "MediaPlayer.play() called");
    }
    private long savedPositionMs = 0L;
    // --- Playback Save/Restore Position ---
    private void savePlaybackPosition() {
        try {
            if (vlcMediaPlayer == null) return;
            if (movieUrl == null) return;
            if (!playbackStarted) return;
            long position = vlcMediaPlayer.getTime();
            boolean isSeries = getIntent().getBooleanExtra("is_series_episode", false);
            if (isSeries) {
                // Extract all series/episode metadata from intent
                String seriesTitle = getIntent().getStringExtra("series_title");
                String season = getIntent().getStringExtra("season");
                String episodeNum = getIntent().getStringExtra("episode_num");
                String episodeTitle = getIntent().getStringExtra("episode_title");
                String episodeSeriesId = getIntent().getStringExtra("episode_series_id");
                Log.d(TAG, "Saving series playback with episodeSeriesId=" + episodeSeriesId);

                String safeSeriesTitle = (seriesTitle != null) ? seriesTitle : "";
                String safeSeason = (season != null) ? season : "";
                String safeEpisodeNum = (episodeNum != null) ? episodeNum : "";
                String safeEpisodeTitle = (episodeTitle != null) ? episodeTitle : "";
                String safeSeriesId = (episodeSeriesId != null) ? episodeSeriesId : "";

                PlaybackHistoryManager.savePosition(
                        this,
                        currentUsername,
                        movieUrl,
                        safeSeriesTitle,
                        position,
                        "series",
                        safeSeason,
                        safeEpisodeNum,
                        safeEpisodeTitle,
                        safeSeriesId
                );
            } else {
                PlaybackHistoryManager.savePosition(
                        this,
                        currentUsername,
                        movieUrl,
                        movieName != null ? movieName : "",
                        position,
                        "movie"
                );
                Log.d(TAG, "Saved playback position for movie: " + movieName + " pos=" + position);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving playback position", e);
        }
    }
    private void showLoadingSpinner(boolean show) {
        if (loadingSpinner != null)
            loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    /**
     * Showing with a null message keeps whatever text the view already had.
     */
    private void showErrorMessage(boolean show, String msg) {
        if (errorMessageView != null) {
            errorMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && msg != null) errorMessageView.setText(msg);
        }
    }
    // --- Play next series episode automatically ---
    private boolean tryAutoPlayNextEpisode() {
        // Only works for series episodes
        if (!getIntent().getBooleanExtra("is_series_episode", false)) return false;

        String seriesTitle = getIntent().getStringExtra("series_title");
        String season = getIntent().getStringExtra("season");
        String episodeNum = getIntent().getStringExtra("episode_num");
        String seriesId = getIntent().getStringExtra("episode_series_id");
        if (seriesTitle == null || season == null || episodeNum == null) {
            Log.w(TAG, "[AutoNext] Insufficient episode info for next episode.");
            return false;
        }

        // The episode list comes from intent extra "episode_list_json"
        String episodeListJson = getIntent().getStringExtra("episode_list_json");
        if (episodeListJson == null) {
            Log.w(TAG, "[AutoNext] No episode list available in intent (pass as 'episode_list_json').");
            return false;
        }

        try {
            JSONArray episodes = new JSONArray(episodeListJson);
            int currentIdx = -1;
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject ep = episodes.getJSONObject(i);
                String epSeason = ep.optString("season", "");
                String epNum = ep.optString("episode_num", "");
                if (epSeason.equals(season) && epNum.equals(episodeNum)) {
                    currentIdx = i;
                    break;
                }
            }

            if (currentIdx == -1 || currentIdx + 1 >= episodes.length()) {
                Log.i(TAG, "[AutoNext] No next episode found (at end of list?).");
                runOnUiThread(() -> Toast.makeText(this, tm.t("no_next_episode"), Toast.LENGTH_SHORT).show());
                return false;
            }

            JSONObject nextEp = episodes.getJSONObject(currentIdx + 1);
            String nextUrl = nextEp.optString("stream_url", "");
            // Fields missing from the next entry become "", except series_title, which falls back
            // to the current title.
            String nextTitle = nextEp.optString("series_title", seriesTitle);
            String nextEpTitle = nextEp.optString("episode_title", "");
            String nextSeason = nextEp.optString("season", "");
            String nextEpNum = nextEp.optString("episode_num", "");
            String nextSeriesId = nextEp.optString("episode_series_id", "");
            String nextPosterUrl = nextEp.optString("poster_url", "");
            String nextMoviePlot = nextEp.optString("episode_plot", "");

            runOnUiThread(() -> {
                Toast toast = Toast.makeText(this,
                        tm.t("playing_next_episode") + " " + String.format(Locale.getDefault(), "%s S%sE%s", nextTitle, nextSeason, nextEpNum) + "\n" + nextEpTitle + "\n" + tm.t("auto_play_in_5s"),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            });

            // Autoplay after 5 seconds
            // After 5 seconds this activity finishes and a new instance starts with the next
            // episode's extras. The list is passed on so the chain can continue. Leaving before
            // then drops it: onDestroy clears timeHandler.
            timeHandler.postDelayed(() -> {
                Intent i = new Intent(MoviePlayerActivity.this, MoviePlayerActivity.class);
                i.putExtra("movie_url", nextUrl);
                i.putExtra("is_series_episode", true);
                i.putExtra("series_title", nextTitle);
                i.putExtra("episode_title", nextEpTitle);
                i.putExtra("season", nextSeason);
                i.putExtra("episode_num", nextEpNum);
                i.putExtra("episode_series_id", nextSeriesId);
                i.putExtra("poster_url", nextPosterUrl);
                i.putExtra("movie_plot", nextMoviePlot);
                i.putExtra("username", getIntent().getStringExtra("username"));
                i.putExtra("is_paid_account", isPaidAccount);
                i.putExtra("episode_list_json", episodeListJson); // continue autonext if possible
                // Set before finish so that onDestroy of this instance already sees it.
                handedOverAnnouncements = true;
                finish();
                startActivity(i);
            }, 5000);

            return true;

        } catch (Exception e) {
            Log.e(TAG, "[AutoNext] Error parsing episode list or playing next: " + e.getMessage());
            return false;
        }
    }
    // --- Clock ---
    private void updateDateTime() {
        String dt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date());
        if (playerDateTime != null) playerDateTime.setText(dt);
    }
    // --- UI Mode ---
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    /**
     * Zeroes padding on the content root, top bar, video layout and player root, so the video can
     * use the whole window.
     */
    private void clearAllPaddings() {
        View root = findViewById(android.R.id.content);
        if (root != null) root.setPadding(0, 0, 0, 0);
        if (topBar != null) topBar.setPadding(0, 0, 0, 0);
        if (vlcVideoLayout != null) vlcVideoLayout.setPadding(0, 0, 0, 0);
        View videoParent = findViewById(R.id.playerRootLinear);
        if (videoParent != null) videoParent.setPadding(0, 0, 0, 0);
    }

    /**
     * Hides the sidebar and top bar and clears paddings before hiding the system bars through the
     * video layout's insets controller.
     */
    private void enterFullScreen() {
        isFullScreen = true;
        channelSidebar.setVisibility(View.GONE);
        if (topBar != null) topBar.setVisibility(View.GONE);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        clearAllPaddings();
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), vlcVideoLayout);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    /**
     * Brings back the sidebar and top bar and re-requests insets for the root and top bar. The
     * last enableImmersiveMode call leaves the window edge to edge with the system bars hidden.
     */
    private void exitFullScreen() {
        enableImmersiveMode();
        isFullScreen = false;
        channelSidebar.setVisibility(View.VISIBLE);
        if (topBar != null) topBar.setVisibility(View.VISIBLE);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        View root = findViewById(android.R.id.content);
        if (root != null) ViewCompat.requestApplyInsets(root);
        if (topBar != null) ViewCompat.requestApplyInsets(topBar);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), vlcVideoLayout);
        controller.show(WindowInsetsCompat.Type.systemBars());
        enableImmersiveMode();
    }
    /**
     * Default params leave the window shape to the system. onPictureInPictureModeChanged then
     * hides the sidebar, top bar and controls.
     */
    private void enterPiPMode() {
        PictureInPictureParams params = new PictureInPictureParams.Builder().build();
        enterPictureInPictureMode(params);
    }
    // --- Playback error UI ---
    private void handlePlaybackError() {
        showLoadingSpinner(false);
        double speed = (speedTestHelper != null) ? speedTestHelper.getLastResult() : 0;
        if (speed > 0 && speed < 0.5) {
            showErrorMessage(true, tm.t("internet_too_slow").replace("{SPEED}", String.format(Locale.US, "%.2f", speed)));
        } else {
            showErrorMessage(true, tm.t("retrying_playback"));
        }
        // Always save position before retrying
        savePlaybackPosition();
        if (playbackRetryCount < PLAYBACK_RETRY_MAX) {
            playbackRetryCount++;
            new Handler().postDelayed(() -> {
                Log.w(TAG, "Retrying playback... attempt " + playbackRetryCount);
                playMovie(movieUrl);
            }, PLAYBACK_RETRY_DELAY_MS);
        } else {
            Toast.makeText(this, tm.t("unable_to_play_after_retries"), Toast.LENGTH_LONG).show();
            playbackRetryCount = 0;
        }
    }
    @Override
    public void onPictureInPictureModeChanged(boolean isInPiPMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiPMode, newConfig);
        if (isInPiPMode) {
            channelSidebar.setVisibility(View.GONE);
            if (topBar != null) topBar.setVisibility(View.GONE);
            hideControls();
        } else {
            if (!isFullScreen) {
                channelSidebar.setVisibility(View.VISIBLE);
                if (topBar != null) topBar.setVisibility(View.VISIBLE);
            }
            showControls();
        }
        if (!isInPiPMode) {
            savePlaybackPosition();
        }
    }
    /**
     * From Q on, the bare name goes straight into public Downloads. Below Q it goes into a GPlay
     * subfolder, so "Film.mp4" becomes "GPlay/Film.mp4".
     */
    private String getSafeDownloadPath(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return fileName;
        } else {
            return "GPlay/" + fileName;
        }
    }
    /**
     * Asks only below Q, and the caller carries on without waiting for the answer.
     */
    private void requestStoragePermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int write = ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (write != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        321);
            }
        }
    }
    /**
     * Unpaid accounts get a dialog and nothing more. Otherwise playback is stopped, and
     * playbackStarted is cleared so the timed and lifecycle saves skip until playback runs again.
     * The free-space check runs on a worker thread because it makes a HEAD request, and the
     * download starts on the UI thread.
     */
    private void handleDownload() {
        if (!isPaidAccount) {
            new AlertDialog.Builder(this)
                    .setTitle(tm.t("subscription_required"))
                    .setMessage(tm.t("subscription_required_msg"))
                    .setPositiveButton(tm.t("ok"), null)
                    .show();
            return;
        }

        if (movieUrl == null || movieUrl.isEmpty()) {
            Log.w(TAG, "[Download] No movie URL available for download.");
            Toast.makeText(this, "No movie URL available!", Toast.LENGTH_SHORT).show();
            return;
        }

        // --- Stop player before download ---
        try {
            if (vlcMediaPlayer != null) {
                Log.d(TAG, "[Download] Stopping VLC player before download.");
                vlcMediaPlayer.stop();
                playbackStarted = false;
            }
        } catch (Exception e) {
            Log.w(TAG, "[Download] Error stopping player before download", e);
        }

        // --- Storage availability check (before download) ---
        Log.d(TAG, "[Download] Starting storage check before download...");
        new Thread(() -> {
            long availableBytes = getAvailableSpaceBytes();
            long remoteSize = getRemoteFileSize(movieUrl);
            long keepBufferBytes = 20 * 1024 * 1024L;
            // A 20 MiB margin is added to the remote size, or to 100 MiB when the size is unknown.
            // For example, 700 MiB needs 720 MiB free, and an unknown size needs 120 MiB.
            long totalNeeded = (remoteSize > 0 ? remoteSize : 100 * 1024 * 1024L) + keepBufferBytes;
            Log.d(TAG, "[Download] Available space: " + formatSize(availableBytes) + " | Remote file size: " + formatSize(remoteSize));

            if (availableBytes < totalNeeded) {
                Log.w(TAG, "[Download] Not enough storage. Needed: " + formatSize(totalNeeded) + ", Available: " + formatSize(availableBytes));
                runOnUiThread(() ->
                        Toast.makeText(this,
                                "Not enough storage to download this video!\nRequired: " + formatSize(totalNeeded) + "\nAvailable: " + formatSize(availableBytes),
                                Toast.LENGTH_LONG).show()
                );
                return;
            }

            runOnUiThread(() -> {
                // Below Q, without write permission, it asks and stops here. A grant then arrives
                // in onRequestPermissionsResult, which always starts startMovieDownload whatever
                // USE_OKHTTP_DOWNLOAD says.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    int write = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (write != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "[Download] Requesting WRITE_EXTERNAL_STORAGE permission.");
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                        );
                        return;
                    }
                }
                Log.d(TAG, "[Download] Storage check passed. Starting download...");
                currentDownloadAttempt = 1;
                if (USE_OKHTTP_DOWNLOAD) {
                    startOkHttpMovieDownload();
                } else {
                    startMovieDownload();
                }
            });
        }).start();
    }

    // --------- ANDROID DOWNLOAD MANAGER ---------
    private void startMovieDownload() {
        // Announcements are paused for the download and resumed when it ends, whatever the outcome.
        requestStoragePermissionIfNeeded();
        AnnouncementManager.getInstance().pause();
        try {
            String extension = getExtensionFromUrl(movieUrl);
            String safeFileName = (movieName != null ? movieName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") : "movie") + "." + extension;
            String downloadPath = getSafeDownloadPath(safeFileName);
            Uri uri = Uri.parse(movieUrl);
            String mimeType = getMimeTypeForExtension(extension);

            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(movieName != null ? movieName : "GPlay Movie")
                    .setDescription("Downloading movie for offline viewing...")
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setMimeType(mimeType);

            File externalDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File gplayDir = new File(externalDir, "GPlay");
            if (!gplayDir.exists()) gplayDir.mkdirs();
            // Where the request below puts the file: the public Downloads folder.
            File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadPath);
            String localPath = outFile.getAbsolutePath();

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadPath);
            // Clears any older record kept under either the path or the bare name before this
            // run's record is saved.
            DownloadManagerHelper.removeDownload(this, localPath);
            DownloadManagerHelper.removeDownload(this, safeFileName);

            long now = System.currentTimeMillis() / 1000;
            // Stays in the record until completion, when onDownloadCompleted saves it again with
            // the real expiry.
            long dummyExpiry = 0;

            DownloadItem newItem = new DownloadItem(
                    safeFileName,
                    localPath,
                    (movieName != null ? movieName : safeFileName),
                    "movie",
                    now,
                    dummyExpiry,
                    posterUrl
            );
            DownloadManagerHelper.saveDownload(this, newItem);
            Log.d(TAG, "[Download] Pre-registered MovieName: " + movieName);
            Log.d(TAG, "[Download] Pre-registered DownloadItem: " + newItem);
            Log.d(TAG, "[Download] posterUrl: " + posterUrl);

            // From here the completion receiver and the progress poll both watch this id.
            currentDownloadId = manager.enqueue(request);

            showProgressDialog();
            btnDownload.setEnabled(false);

            // Each pass reads status, bytes and local path, and moves the dialog's percent. It
            // stops on success, on failure, or when the file on disk already holds all the bytes.
            // Otherwise, and after any exception, it runs again 400 ms later, until one of those
            // outcomes or hideProgressDialog ends it.
            downloadProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (currentDownloadId > 0) {
                        DownloadManager.Query q = new DownloadManager.Query().setFilterById(currentDownloadId);
                        Cursor cursor = null;
                        long progress = 0;
                        long total = 0;
                        String localUriString = null;
                        try {
                            cursor = manager.query(q);
                            if (cursor != null && cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                                progress = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                try {
                                    localUriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                } catch (Exception e) {
                                    Log.w(TAG, "[DownloadManager] COLUMN_LOCAL_URI missing or error: " + e.getMessage());
                                }
                                if (localUriString != null && localUriString.startsWith("file://")) {
                                    localUriString = localUriString.substring(7);
                                } else if (localUriString == null) {
                                    String extension = getExtensionFromUrl(movieUrl);
                                    String safeFileName = (movieName != null ? movieName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") : "movie") + "." + extension;
                                    File safeFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), safeFileName);
                                    localUriString = safeFile.getAbsolutePath();
                                }

                                if (total > 0 && progressDialog != null && progressDialog.isShowing()) {
                                    // The long multiplication keeps large byte counts from
                                    // overflowing. 52428800 of 209715200 bytes gives 25.
                                    int percent = (int) (100L * progress / total);
                                    progressDialog.setProgress(percent);
                                }

                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    hideProgressDialog();
                                    btnDownload.setEnabled(true);
                                    AnnouncementManager.getInstance().resume();
                                    onDownloadCompleted(localUriString);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    String expiresText = sdf.format(new Date(System.currentTimeMillis() + DOWNLOAD_EXPIRY_DAYS * 24 * 60 * 60 * 1000L));
                                    Toast.makeText(MoviePlayerActivity.this,
                                        "Download completed & saved:\n" + new File(localUriString).getName()
                                        + "\nPath: " + localUriString + "\nExpires: " + expiresText,
                                        Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    Log.e(TAG, "Download failed. Reason: " + reason + " for url: " + movieUrl);
                                    showDownloadErrorMessage(reason);
                                    hideProgressDialog();
                                    btnDownload.setEnabled(true);
                                    AnnouncementManager.getInstance().resume();
                                    cursor.close();
                                    return;
                                }
                            }
                            if (cursor != null) cursor.close();
                            // A second route to completion, for when the status column lags but
                            // the reported bytes already equal the total and the file exists with
                            // content.
                            if (localUriString != null) {
                                File file = new File(localUriString);
                                if (file.exists() && file.length() > 0 && total > 0 && progress >= total) {
                                    hideProgressDialog();
                                    btnDownload.setEnabled(true);
                                    AnnouncementManager.getInstance().resume();
                                    onDownloadCompleted(localUriString);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    String expiresText = sdf.format(new Date(System.currentTimeMillis() + DOWNLOAD_EXPIRY_DAYS * 24 * 60 * 60 * 1000L));
                                    Toast.makeText(MoviePlayerActivity.this,
                                        "Download completed & saved (backup):\n" + file.getName()
                                        + "\nPath: " + localUriString + "\nExpires: " + expiresText,
                                        Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            progressDialogHandler.postDelayed(this, 400);
                        } catch (Exception e) {
                            Log.e(TAG, "Download progress error", e);
                            if (cursor != null) cursor.close();
                            progressDialogHandler.postDelayed(this, 400);
                        }
                    }
                }
            };
            progressDialogHandler.post(downloadProgressRunnable);

        } catch (Exception e) {
            Log.e(TAG, "Download error", e);
            hideProgressDialog();
            btnDownload.setEnabled(true);
            AnnouncementManager.getInstance().resume();
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // --------- OKHTTP DOWNLOADER ---------
    private void startOkHttpMovieDownload() {
        AnnouncementManager.getInstance().pause();

        String extension = getExtensionFromUrl(movieUrl);
        String safeFileName = (movieName != null ? movieName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") : "movie") + "." + extension;
        File externalDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File gplayDir = new File(externalDir, "GPlay");
        if (!gplayDir.exists()) gplayDir.mkdirs();
        File destFile = new File(gplayDir, safeFileName);

        // Remove old file (if exists)
        if (destFile.exists()) destFile.delete();

        // Remove previous download records for this item
        DownloadManagerHelper.removeDownload(this, destFile.getAbsolutePath());
        DownloadManagerHelper.removeDownload(this, safeFileName);

        // Save DownloadItem entry before downloading
        long now = System.currentTimeMillis() / 1000;
        DownloadManagerHelper.saveDownload(
                this,
                new DownloadItem(
                    safeFileName,
                    destFile.getAbsolutePath(),
                    movieName != null ? movieName : safeFileName,
                    "movie",
                    now,
                    0,
                    posterUrl
                )
        );

        btnDownload.setEnabled(false);

        currentDownloader = new OkHttpDownloader(this);
        downloadDialog = new DownloadProgressDialog(this, currentDownloader);
        downloadDialog.show();

        currentDownloader.download(movieUrl, destFile, new OkHttpDownloader.Listener() {
            @Override
            public void onProgress(long done, long total, float speedMbps, long etaMs) {
                // An unknown total, 0 or less, shows 0% and "Unknown". A known one gives integer
                // percent, so 150 MiB of 600 MiB shows 25.
                int percent = (total > 0) ? (int) (done * 100 / total) : 0;
                String progressText = formatSize(done) + " / " + (total > 0 ? formatSize(total) : "Unknown");
                String speedText = "Speed: " + String.format("%.2f Mbps", speedMbps);
                // Whole seconds, truncated: 90500 ms shows "90 sec", and 0 or less shows "--".
                String etaText = "ETA: " + (etaMs > 0 ? (etaMs/1000) + " sec" : "--");
                runOnUiThread(() -> {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.updateProgress(percent, progressText, speedText, etaText);
                    }
                });
            }

            @Override
            public void onSuccess(File file) {
                // The dialog closes and the button and announcements are restored before
                // onDownloadCompleted rewrites the record with STATUS_OK and the real expiry.
                runOnUiThread(() -> {
                    if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
                    btnDownload.setEnabled(true);
                    AnnouncementManager.getInstance().resume();
                    onDownloadCompleted(file.getAbsolutePath());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String expiresText = sdf.format(new Date(System.currentTimeMillis() + DOWNLOAD_EXPIRY_DAYS * 24 * 60 * 60 * 1000L));
                    Toast.makeText(MoviePlayerActivity.this,
                            "Download completed & saved:\n" + file.getName()
                            + "\nPath: " + file.getAbsolutePath()
                            + "\nExpires: " + expiresText,
                            Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onFailure(Exception e, boolean retrying) {
                // Every outcome first closes the dialog, enables the button again and resumes
                // announcements. After that, a real failure only shows a toast and leaves the
                // record saved at the start unchanged.
                runOnUiThread(() -> {
                    if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
                    btnDownload.setEnabled(true);
                    AnnouncementManager.getInstance().resume();

                    // User-cancel detection
                    String errMsg = (e.getMessage() != null) ? e.getMessage().toLowerCase() : "";
                    // Cancellation is told apart from failure only by text: an IOException whose
                    // message or cause mentions "canceled", "cancelled" or "socket closed". Such
                    // cases delete the partial file and store STATUS_CANCELLED, the same as
                    // onCancelled.
                    boolean cancelled =
                            (e instanceof InterruptedIOException || e instanceof IOException) &&
                            (errMsg.contains("canceled") || errMsg.contains("cancelled") || errMsg.contains("socket closed") ||
                             (e.getCause() != null && (e.getCause().toString().toLowerCase().contains("canceled") ||
                                 e.getCause().toString().toLowerCase().contains("cancelled") ||
                                 e.getCause().toString().toLowerCase().contains("socket closed")))
                            );

                    if (cancelled) {
                        // Remove incomplete file and reset download status
                        if (destFile.exists()) destFile.delete();
                        DownloadItem item = new DownloadItem(
                                safeFileName,
                                destFile.getAbsolutePath(),
                                movieName != null ? movieName : safeFileName,
                                "movie",
                                System.currentTimeMillis() / 1000,
                                0,
                                posterUrl
                        );
                        item.status = DownloadItem.STATUS_CANCELLED;
                        DownloadManagerHelper.saveDownload(MoviePlayerActivity.this, item);
                        Toast.makeText(MoviePlayerActivity.this, "Download cancelled.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String msg = "Download failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                    Toast.makeText(MoviePlayerActivity.this, msg, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onCancelled() {
                runOnUiThread(() -> {
                    if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
                    btnDownload.setEnabled(true);
                    AnnouncementManager.getInstance().resume();
                    // Remove incomplete file and reset download status
                    if (destFile.exists()) destFile.delete();
                    DownloadItem item = new DownloadItem(
                            safeFileName,
                            destFile.getAbsolutePath(),
                            movieName != null ? movieName : safeFileName,
                            "movie",
                            System.currentTimeMillis() / 1000,
                            0,
                            posterUrl
                    );
                    item.status = DownloadItem.STATUS_CANCELLED;
                    DownloadManagerHelper.saveDownload(MoviePlayerActivity.this, item);
                    Toast.makeText(MoviePlayerActivity.this, "Download cancelled.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The expiry is two days from now, or the subscription end if that is earlier and positive.
     * With now = 1000000 and an end of 1100000, it stores 1100000. The file name is rebuilt from
     * movieName and the URL the same way as at the start, so it equals the name used when the
     * record was pre-registered.
     */
    private void onDownloadCompleted(String path) {
        long now = System.currentTimeMillis() / 1000;
        long userSubscriptionEnd = SUBSCRIPTION_END_TIMESTAMP;
        long internalExpiry = now + (DOWNLOAD_EXPIRY_DAYS * 24 * 60 * 60); // 2 days from now
        long finalExpiry;
        if (userSubscriptionEnd > 0 && userSubscriptionEnd < internalExpiry) {
            finalExpiry = userSubscriptionEnd;
        } else {
            finalExpiry = internalExpiry;
        }

        String extension = getExtensionFromUrl(movieUrl);
        String safeFileName = (movieName != null ? movieName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") : "movie") + "." + extension;

        DownloadItem item = new DownloadItem(
                safeFileName,
                path,
                movieName != null ? movieName : safeFileName,
                "movie",
                now,
                finalExpiry,
                posterUrl
        );
        item.status = DownloadItem.STATUS_OK;
        DownloadManagerHelper.saveDownload(this, item);

        Log.i(TAG, "[DownloadComplete] Download completed & saved: " + safeFileName + " | Path: " + path + " | Expires: " + finalExpiry);
    }

    /**
     * Shows the text as a long toast and logs it at error level.
     */
    private void showDownloadErrorMessage(int reason) {
        String msg = "Download failed";
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME: msg = "Download failed: Cannot resume"; break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: msg = "Download failed: Device not found"; break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: msg = "Download failed: File already exists"; break;
            case DownloadManager.ERROR_FILE_ERROR: msg = "Download failed: File I/O error"; break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR: msg = "Download failed: HTTP error"; break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: msg = "Download failed: Insufficient space"; break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: msg = "Download failed: Too many redirects"; break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: msg = "Download failed: Unhandled HTTP code"; break;
            case DownloadManager.ERROR_UNKNOWN: msg = "Download failed: Unknown error"; break;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        Log.e(TAG, msg);
    }

    /**
     * Reuses one dialog instance. The progress is reset to 0 at each show, and the dialog can't be
     * cancelled, so only hideProgressDialog closes it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Downloading...");
            progressDialog.setMessage("Please wait while the movie is being downloaded.");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
        }
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Also removes the DownloadManager poll, so every path that calls this stops polling.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialogHandler.removeCallbacks(downloadProgressRunnable);
    }

    /**
     * Runs again on each selection to restyle every button. It also sets the bar to GONE directly,
     * so in selectQuality the following hideQualityBar sees it hidden and returns without a fade.
     * Buttons missing from the layout are skipped.
     */
    private void setupQualityButtons() {
        if (qualitySelectionBar == null) return;
        qualitySelectionBar.setVisibility(View.GONE);
        for (String q : qualities) {
            TextView btn = findViewById(getQualityBtnId(q));
            if (btn != null) {
                btn.setBackgroundResource(q.equals(currentQuality) ? R.drawable.bg_quality_selected : R.drawable.bg_quality_btn);
                btn.setTextColor(q.equals(currentQuality) ? 0xFFFF356C : 0xFFFFFFFF);
                String key = "quality_" + q.toLowerCase(Locale.US);
                btn.setText(q.equals("Auto") ? tm.t("quality_auto") : tm.t(key));
                btn.setOnClickListener(v -> selectQuality(q));
            }
        }
    }
    /**
     * Any unknown label falls back to the Auto button.
     */
    private int getQualityBtnId(String q) {
        switch (q) {
            case "Auto": return R.id.btnQualityAuto;
            case "360p": return R.id.btnQuality360p;
            case "480p": return R.id.btnQuality480p;
            case "540p": return R.id.btnQuality540p;
            case "576p": return R.id.btnQuality576p;
            case "720p": return R.id.btnQuality720p;
            case "1080p": return R.id.btnQuality1080p;
            default: return R.id.btnQualityAuto;
        }
    }
    /**
     * The bar label and the toast both use the translation key "quality_" plus the lowercased
     * label. For "Auto" the label uses quality_auto, and the toast looks up the same key.
     */
    private void selectQuality(String quality) {
        currentQuality = quality;
        String key = "quality_" + quality.toLowerCase(Locale.US);
        txtCurrentQuality.setText(quality.equals("Auto") ? tm.t("quality_auto") : tm.t(key));
        setupQualityButtons();
        hideQualityBar();
        Toast.makeText(this, tm.t("quality_" + quality.toLowerCase(Locale.US)), Toast.LENGTH_SHORT).show();
    }
    private void toggleQualityBar() {
        if (qualitySelectionBar.getVisibility() == View.VISIBLE) hideQualityBar();
        else showQualityBar();
    }
    /**
     * Hides itself after 3.5 s. hideQualityBar returns early when the bar is already hidden, so
     * this delayed call does nothing after a manual hide, and a new opening drops the one an
     * earlier opening left waiting.
     */
    private void showQualityBar() {
        qualitySelectionBar.setAlpha(0f);
        qualitySelectionBar.setVisibility(View.VISIBLE);
        qualitySelectionBar.animate().alpha(1f).setDuration(240).start();
        qualitySelectionBar.removeCallbacks(hideQualityBarRunnable);
        qualitySelectionBar.postDelayed(hideQualityBarRunnable, AUTO_HIDE_DELAY_MS);
    }
    /**
     * Fades out over 180 ms and sets GONE only when the fade ends. During the fade the bar still
     * counts as visible.
     */
    private void hideQualityBar() {
        if (qualitySelectionBar.getVisibility() != View.VISIBLE) return;
        qualitySelectionBar.animate().alpha(0f).setDuration(180).withEndAction(() -> qualitySelectionBar.setVisibility(View.GONE)).start();
    }
    /**
     * Readings above 0.1 Mbps are shown with two decimals, in one colour from 3.5 Mbps up and
     * another below. Anything at or under 0.1 reads "Offline".
     */
    private void updateSpeedDisplay(double mbps) {
        if (txtInternetSpeed != null) {
            if (mbps > 0.1) {
                txtInternetSpeed.setText(String.format(Locale.US, "%.2f Mbps", mbps));
                txtInternetSpeed.setTextColor(mbps >= 3.5 ? 0xFF19FA68 : 0xFFFFA000);
            } else {
                txtInternetSpeed.setText("Offline");
                txtInternetSpeed.setTextColor(0xFFFF3333);
            }
        }
    }
    /**
     * Usable space on the volume that holds the app's external Downloads directory.
     */
    private long getAvailableSpaceBytes() {
        File internal = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); // App-specific downloads folder
        long free = internal.getUsableSpace();
        Log.d(TAG, "[StorageCheck] Usable space in " + internal.getAbsolutePath() + " = " + free + " bytes");
        return free;
    }
    /**
     * Sends HEAD with 4 s timeouts and reads Content-Length. It returns -1 when the header is
     * missing or not positive, or when any step throws, and the caller then assumes 100 MiB.
     */
    private long getRemoteFileSize(String urlStr) {
        Log.d(TAG, "[StorageCheck] Checking remote file size for: " + urlStr);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.connect();
            int size = conn.getContentLength();
            Log.d(TAG, "[StorageCheck] HTTP Content-Length: " + size + " bytes");
            return size > 0 ? size : -1;
        } catch (Exception e) {
            Log.e(TAG, "[StorageCheck] Failed to get remote file size", e);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    /**
     * The exponent picks the unit from log base 1024. 1536 gives "1.5 KB" and 1048576 gives "1.0
     * MB". Values under 1024, including -1 for an unknown size, print as plain bytes, e.g. "-1 B".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
    /**
     * STATUS_OK saves a record only if the file exists, stamped with its modification time in
     * seconds. Any other status removes the record by file name.
     */
    private void updateOrRemoveDownloadItem(Context context, String fileName, String path, int status, long size, String posterUrl) {
        try {
            if (status == DownloadItem.STATUS_OK) {
                File file = new File(path);
                if (file.exists()) {
                    DownloadItem item = new DownloadItem(
                            fileName,
                            path,
                            fileName,
                            "movie",
                            file.lastModified() / 1000,
                            size,
                            posterUrl
                    );
                    item.status = DownloadItem.STATUS_OK;
                    DownloadManagerHelper.saveDownload(context, item);
                    Log.d(TAG, "[DownloadManager] Download completed & updated: " + item);
                } else {
                    Log.w(TAG, "[DownloadManager] File missing after success: " + path);
                }
            } else {
                DownloadManagerHelper.removeDownload(context, fileName);
                Log.d(TAG, "[DownloadManager] Download failed, removed metadata for: " + fileName);
            }
        } catch (Exception e) {
            Log.e(TAG, "[DownloadManager] Error updating download item: " + fileName, e);
        }
    }

    // --- VLC VIDEO BANNER LOGIC ---
    private void showVlcVideoBanner(final String bannerFolderPath) {
        if (isBannerActive) return;
        isBannerActive = true;

        bannerContainer = findViewById(R.id.bannerContainer);
        bannerVlcVideoLayout = findViewById(R.id.bannerVlcVideoLayout);

        if (bannerContainer == null || bannerVlcVideoLayout == null) {
            Log.e(TAG, "Banner container or video layout not found!");
            isBannerActive = false;
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
        lp.height = dpToPx(120);
        bannerContainer.setLayoutParams(lp);

        bannerVlcVideoLayout.setVisibility(View.VISIBLE);
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.setAlpha(1f);
        bannerVlcVideoLayout.setAlpha(1f);
        bannerVlcVideoLayout.setBackgroundColor(0xFF000000);
        bannerContainer.setBackgroundColor(0x00000000);
        bannerContainer.bringToFront();

        if (bannerVlcMediaPlayer != null) {
            try {
                bannerVlcMediaPlayer.stop();
                bannerVlcMediaPlayer.detachViews();
                bannerVlcMediaPlayer.release();
            } catch (Exception ignore) {}
            bannerVlcMediaPlayer = null;
        }
        if (bannerLibVLC != null) {
            try {
                bannerLibVLC.release();
            } catch (Exception ignore) {}
            bannerLibVLC = null;
        }

        ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        options.add("--network-caching=1500");
        bannerLibVLC = new LibVLC(this, options);

        bannerVlcMediaPlayer = new MediaPlayer(bannerLibVLC);
        bannerVlcMediaPlayer.attachViews(bannerVlcVideoLayout, null, false, false);

        // Hide the banner when playback ends or fails
        bannerVlcMediaPlayer.setEventListener(event -> {
            if (event.type == MediaPlayer.Event.EndReached ||
                    event.type == MediaPlayer.Event.EncounteredError) {
                runOnUiThread(() -> {
                    bannerVlcVideoLayout.postDelayed(this::hideVlcVideoBanner, 250);
                });
            }
        });

        try {
            Media media = new Media(bannerLibVLC, Uri.parse(bannerFolderPath));
            bannerVlcMediaPlayer.setMedia(media);
            media.release();
            bannerVlcMediaPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "Failed to play banner video: " + e.getMessage());
            runOnUiThread(this::hideVlcVideoBanner);
            return;
        }

        // Set to 0 after playback starts, so the banner fades in over 180 ms.
        bannerContainer.setAlpha(0f);
        bannerContainer.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * Paints the banner surface black before the fade, so the last frame does not stay visible
     * while it fades. After the fade the container drops to 0 height, and the layout is swapped
     * for a fresh VLCVideoLayout with the same id, which the next showVlcVideoBanner finds by that
     * id. The players are released at once, without waiting for the fade.
     */
    private void hideVlcVideoBanner() {
        if (!isBannerActive) return;
        isBannerActive = false;

        if (bannerVlcVideoLayout != null) {
            clearVlcVideoSurface(bannerVlcVideoLayout);
        }

        if (bannerContainer != null) {
            bannerContainer.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        if (bannerVlcVideoLayout != null) {
                            bannerVlcVideoLayout.setVisibility(View.GONE);
                            bannerVlcVideoLayout.setBackgroundColor(0xFF000000);
                        }
                        bannerContainer.setVisibility(View.GONE);
                        bannerContainer.setAlpha(1f);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
                        lp.height = 0;
                        bannerContainer.setLayoutParams(lp);
                        if (bannerContainer != null && bannerVlcVideoLayout != null) {
                            bannerContainer.removeView(bannerVlcVideoLayout);
                            bannerVlcVideoLayout = new VLCVideoLayout(this);
                            bannerVlcVideoLayout.setId(R.id.bannerVlcVideoLayout);
                            bannerVlcVideoLayout.setVisibility(View.GONE);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            bannerContainer.addView(bannerVlcVideoLayout, layoutParams);
                        }
                    }).start();
        }

        try {
            if (bannerVlcMediaPlayer != null) {
                bannerVlcMediaPlayer.stop();
                bannerVlcMediaPlayer.detachViews();
                bannerVlcMediaPlayer.release();
                bannerVlcMediaPlayer = null;
            }
            if (bannerLibVLC != null) {
                bannerLibVLC.release();
                bannerLibVLC = null;
            }
        } catch (Exception ignore) {}
    }

    /**
     * Rounds to the nearest pixel: 120 dp at density 2.625 gives 315 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * lockCanvas returns null when the surface isn't ready, and then nothing is drawn or posted.
     */
    private void clearVlcVideoSurface(VLCVideoLayout layout) {
        SurfaceView surface = findSurfaceView(layout);
        if (surface != null) {
            Canvas canvas = null;
            try {
                canvas = surface.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(0xFF000000);
                }
            } finally {
                if (canvas != null) {
                    surface.getHolder().unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    // --- PERMISSIONS ---
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code used in handleDownload is handled here. A grant goes straight to the
        // DownloadManager path, and a denial shows a toast.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                currentDownloadAttempt = 1;
                startMovieDownload();
            } else {
                Toast.makeText(this, tm.t("storage_permission_denied"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "User is leaving app (Home/Overview/etc).");
        isFinishingByUser = true;
        savePlaybackPosition();
        finish();
    }
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        savePlaybackPosition();
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (playbackSaveHandler != null && playbackSaveRunnable != null) {
            playbackSaveHandler.postDelayed(playbackSaveRunnable, PLAYBACK_SAVE_INTERVAL_MS);
        }
    }
    @Override
    protected void onPause() {
        savePlaybackPosition();
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (currentDownloader != null) {
            currentDownloader.cancel();
        }
        if (playbackSaveHandler != null && playbackSaveRunnable != null) {
            playbackSaveHandler.removeCallbacks(playbackSaveRunnable);
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        savePlaybackPosition();
        if (playbackSaveHandler != null && playbackSaveRunnable != null) {
            playbackSaveHandler.removeCallbacks(playbackSaveRunnable);
        }
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        savePlaybackPosition();
        try { unregisterReceiver(downloadReceiver); } catch (Exception ignore) {}
        // The seek bar updater, the clock and a next episode still to start.
        timeHandler.removeCallbacksAndMessages(null);
        if (hideControlsHandler != null) hideControlsHandler.removeCallbacksAndMessages(null);
        if (resumeSeekHandler != null) resumeSeekHandler.removeCallbacksAndMessages(null);
        if (vlcVideoLayout != null) vlcVideoLayout.setKeepScreenOn(false);
        if (vlcMediaPlayer != null) {
            try { vlcMediaPlayer.stop(); vlcMediaPlayer.detachViews(); vlcMediaPlayer.release(); vlcMediaPlayer = null; } catch (Exception ignore) {}
            vlcMediaPlayer = null;
        }
        if (libVLC != null) {
            try { libVLC.release(); } catch (Exception ignore) {}
            libVLC = null;
        }
        if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
        if (currentDownloader != null) currentDownloader.cancel();
        hideProgressDialog();
        if (speedTestHelper != null) speedTestHelper.stop();
        // The next episode's player, created before this one is destroyed, keeps them running.
        if (!handedOverAnnouncements) AnnouncementManager.getInstance().stop();
        if (playbackSaveHandler != null && playbackSaveRunnable != null) {
            playbackSaveHandler.removeCallbacks(playbackSaveRunnable);
        }
        super.onDestroy();
    }
}
