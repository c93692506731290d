/*
 * Plays live channels in an ExoPlayer, beside a searchable channel sidebar, a top bar with title,
 * clock and favorite star, and a controls bar. Every way of picking a channel (the intent index, a
 * list tap, Prev or Next) goes through selectChannel into playChannelRobust. That method builds a
 * new player for each attempt, tries HLS first, falls back to progressive on a parse error, and
 * retries other errors after a delay. Favorites are kept in shared preferences as a set of stream
 * ids, and each toggle is also posted to a remote form endpoint on a background thread. An
 * announcement listener, set in onCreate and cleared in onDestroy, can pause the channel for a
 * popup video, show a scrolling text banner, or play a video strip through its own LibVLC
 * instance.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class ChannelPlayerActivity extends BaseActivity {
    public static final String TAG = "ChannelPlayerActivity";
    /**
     * Delay before scheduleHideControls hides the controls bar; each showControls call restarts
     * the full 3.5 seconds.
     */
    private static final int AUTO_HIDE_DELAY_MS = 3500;

    /**
     * Cap on the retries playChannelRobust makes for one selection. The count starts at 0, and a
     * retry is scheduled only while it is below 3. So an HLS attempt failing with a parse error
     * (count 0) moves to progressive (count 1), and further failures reach counts 2 and 3. The
     * attempt at count 3 gives up, which makes four attempts in all.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Wait between a failed attempt and the next retry, posted on timeHandler.
     */
    private static final int RETRY_DELAY_MS = 2000;
    private TranslationManager tm;

    private EditText searchChannelBox;
    private RecyclerView channelRecycler;
    private ChannelNameAdapter channelAdapter;
    private ArrayList<ChannelModel> channels; // All channels
    /**
     * The list the adapter shows and that selectedIndex points into. filterChannels clears and
     * refills this same instance rather than replacing it.
     */
    private ArrayList<ChannelModel> filteredChannels = new ArrayList<>(); // Filtered channels for display/search

    /**
     * Index into filteredChannels, not into channels. -1 means nothing is selected, which
     * filterChannels sets after every query change.
     */
    private int selectedIndex;
    // The stream the player was last given; a search that clears the selection keeps it.
    private String currentStreamUrl;
    private LinearLayout channelSidebar;
    private FrameLayout playerContainer;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private TextView errorMessageView;
    private ProgressBar loadingSpinner;
    private ImageButton btnPrev, btnPlayPause, btnNext, btnSubtitles, btnVolume, btnFullScreen;
    private Button btnChannels, btnMultiScreen, btnAspect;
    private TextView channelTitle;
    private TextView dateTimeText;

    private ImageView favoriteIcon;
    private LinearLayout topBar;
    private ImageView btnGoBack;
    private LinearLayout bottomBar;
    private LinearLayout overlayControls;
    private ImageButton btnPiP;
    /**
     * Shared by the once-a-second clock tick and the delayed stream retries, so clearing it in
     * onDestroy stops both.
     */
    private Handler timeHandler = new Handler();
    private Button btnOverlayPrev, btnOverlayNext;
    private SeekBar seekBrightness, seekVolume;
    private SharedPreferences favPrefs;
    private static final String PREFS_NAME = "GPlayPrefs";
    private static final String FAVORITES_KEY = "favorites";
    /**
     * Cached copy of the stored favorite stream ids. It is reloaded from favPrefs before each
     * selection and toggle, so a change saved elsewhere is seen here.
     */
    private Set<String> favorites = new HashSet<>();
    private boolean isFullScreen = false;
    // Banner announcement ve MediaPlayer için değişkenler
    private LinearLayout announcementBanner;
    private TextView announcementBannerText;
    private Handler announcementHandler = new Handler();
    private Runnable hideBannerRunnable = null;
    /**
     * Set only after AnnouncementManager.start(). Until then, reaching STATE_READY does not reset
     * the announcement timer.
     */
    private boolean announcementManagerStarted = false;

    // For remembering player state after popup video
    private boolean wasPlayingBeforeAnnouncement = false;
    /**
     * Guard so that only one popup announcement video runs at a time. It is cleared in the
     * dialog's finish callback.
     */
    private boolean isPlayingAnnouncement = false;

    private LinearLayout videoControlsBar;
    private boolean isControlsVisible = true;
    private Handler hideControlsHandler = new Handler();
    private TextView txtInternetSpeed;
    private TextView txtCurrentQuality;
    private ImageView speedIcon;
    private SpeedTestHelper speedTestHelper;

    private enum AspectRatioMode { FIT, FILL, ZOOM }
    private AspectRatioMode currentAspectRatio = AspectRatioMode.FIT;

    // VLC video banner
    private FrameLayout bannerContainer;
    private VLCVideoLayout bannerVlcVideoLayout;
    private LibVLC bannerLibVLC;
    private MediaPlayer bannerVlcMediaPlayer;
    /**
     * True while the VLC video strip is showing. A second banner request is ignored until
     * hideVlcVideoBanner clears it.
     */
    private boolean isBannerActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before anything else in onCreate, so failures during the rest of setup are
        // covered.
        CrashLogger.install(this);

        this.enableImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_player);
        tm = TranslationManager.getInstance(this);
        if (UiUtils.isTV(this)) {
            UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);
        }

        videoControlsBar = findViewById(R.id.videoControlsBar);
        ImageButton btnToggleResize = findViewById(R.id.btnAspectRatio);
        btnToggleResize.setOnClickListener(v -> toggleAspectRatio());

        // 1. Get channel list and initial position
        channels = ChannelDataHolder.channels != null ? ChannelDataHolder.channels : new ArrayList<>(); // Full list
        // The index refers to the full list. That works here because filteredChannels starts as a
        // copy of channels. An out-of-range value is clamped later by selectChannel.
        selectedIndex = getIntent().getIntExtra("selected_index", 0);
        favPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The stored set is copied into a new HashSet because Android does not allow changing the
        // set instance returned by getStringSet.
        favorites = new HashSet<>(favPrefs.getStringSet(FAVORITES_KEY, new HashSet<>()));

        // 2. Search box and filtered list
        searchChannelBox = findViewById(R.id.searchChannelBox);
        filteredChannels = new ArrayList<>();
        // If the holder has no list, channels is empty, so the filtered list stays empty and no
        // channel is selected below.
        filteredChannels.addAll(channels); // Initially show all

        channelRecycler = findViewById(R.id.channelListRecycler);
        channelSidebar = findViewById(R.id.channelSidebar);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelAdapter = new ChannelNameAdapter(this, filteredChannels, channel -> onChannelClicked(channel));
        // Highlights the starting row before the first selectChannel call, which sets it again
        // after clamping.
        channelAdapter.setSelectedIndex(selectedIndex); // Set initial highlight
        channelRecycler.setAdapter(channelAdapter);

        // 3. Search box listener
        searchChannelBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterChannels(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // 4. Initialize UI components
        topBar = findViewById(R.id.topBarLayout);
        channelTitle = findViewById(R.id.playerChannelTitle);
        dateTimeText = findViewById(R.id.playerDateTime);
        favoriteIcon = findViewById(R.id.favoriteIcon);
        btnGoBack = findViewById(R.id.btnGoBack);
        playerContainer = findViewById(R.id.playerViewFrame);
        playerView = findViewById(R.id.actualPlayerView);

        // Any touch-down on the video shows the controls and restarts the hide timer. Returning
        // true consumes the down event, so this listener handles it rather than the view itself.
        playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showControls();
                return true;
            }
            return false;
        });
        loadingSpinner = findViewById(R.id.playerLoadingSpinner);
        errorMessageView = findViewById(R.id.playerErrorMessage);
        announcementBanner = findViewById(R.id.announcementBanner);
        announcementBannerText = findViewById(R.id.announcementBannerText);
        if (announcementBanner != null) {
            announcementBanner.setVisibility(View.GONE);
        }
        txtInternetSpeed = findViewById(R.id.txtInternetSpeed);
        txtCurrentQuality = findViewById(R.id.txtCurrentQuality);
        speedIcon = findViewById(R.id.speedIcon);


        /*Button Initialization and Listeners*/
        btnPrev = findViewById(R.id.btnPrev);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnNext = findViewById(R.id.btnNext);
        btnSubtitles = findViewById(R.id.btnSubtitles);
        btnVolume = findViewById(R.id.btnVolume);
        btnFullScreen = findViewById(R.id.btnFullScreen);
        btnPiP = findViewById(R.id.btnPiP);

        btnGoBack.setOnClickListener(v -> finish());

        btnPrev.setOnClickListener(v -> {
            if (!filteredChannels.isEmpty()) {
                // Wraps around the filtered list. With 5 channels and index 0 this gives (0 - 1 +
                // 5) % 5 = 4. After a search resets the index to -1, Prev gives 4 and Next gives
                // 0.
                selectChannel((Math.max(selectedIndex, 0) - 1 + filteredChannels.size()) % filteredChannels.size());
            }
        });

        btnNext.setOnClickListener(v -> {
            if (!filteredChannels.isEmpty()) {
                // From the -1 left by a search, this wraps to 0, the first filtered channel. From
                // the last index it wraps back to 0.
                selectChannel((selectedIndex + 1) % filteredChannels.size());
            }
        });

        btnPlayPause.setOnClickListener(v -> togglePlayPause());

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

        btnSubtitles.setOnClickListener(v -> {
            // Alt yazı fonksiyonu için
            Toast.makeText(this, tm.t("subtitle_not_implemented"), Toast.LENGTH_SHORT).show();
        });

        btnVolume.setOnClickListener(v -> {
            // Sesli ayar fonksiyonu için
            showVolumeDialog();
        });



        favoriteIcon.setOnClickListener(v -> toggleFavoriteForCurrentChannel());

        // Fills the clock at once. The repeating task below only runs its first update after one
        // second.
        updateDateTime();

        // Initialization
        if (!filteredChannels.isEmpty()) {
            // Starts playback of the starting channel. With an empty list nothing plays and the
            // title stays empty.
            selectChannel(selectedIndex);
        }

        // Self-reposting runnable: each run updates the clock and schedules the next one 1000 ms
        // later, until onDestroy clears timeHandler.
        timeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDateTime();
                timeHandler.postDelayed(this, 1000);
            }
        }, 1000);

        // Announcement manager
        AnnouncementManager.getInstance().setListener(new AnnouncementManager.AnnouncementListener() {
            @Override
            public void onVideoAnnouncement(String fileUrl) {
                runOnUiThread(() -> playAnnouncementVideo(fileUrl));
            }

            @Override
            public void onTextAnnouncement(String text) {
                runOnUiThread(() -> showBannerAnnouncement(text));
            }

            @Override
            public void onVideoBannerAnnouncement(String videoUrl) {
                runOnUiThread(() -> showVlcVideoBanner(videoUrl));
            }
        });
        // The listener is registered before start(). The flag set next lets STATE_READY in
        // playChannelRobust reset the announcement timer.
        AnnouncementManager.getInstance().start();
        announcementManagerStarted = true;

        // The speed callback may arrive off the UI thread, so the text update is posted with
        // runOnUiThread.
        speedTestHelper = new SpeedTestHelper(speedMbps -> runOnUiThread(() -> {
            if (txtInternetSpeed != null) {
                // Speeds up to 0.5 Mbps are shown as offline. For example, 3.456 is shown as "3.46
                // Mbps", with the US locale keeping the dot as the decimal separator.
                if (speedMbps > 0.5) { // online
                    String speedText = String.format(Locale.US, "%.2f Mbps", speedMbps);
                    txtInternetSpeed.setText(speedText);
                } else { // offline
                    txtInternetSpeed.setText(tm.t("offline_speed"));
                }
            }
        }));
        speedTestHelper.start();
        if (txtCurrentQuality != null)
            txtCurrentQuality.setText(tm.t("quality_auto")); // Başlangıçta "Auto"

        username= getIntent().getStringExtra("username");
        startHeartbeat();

    }

    /**
     * Shows a 120 dp high strip over the layout and plays playableUrl in it with a new LibVLC
     * player. isBannerActive is set first, so repeat calls return at once while a banner is up.
     * The flag is reset if the layout views cannot be found. Any earlier player and LibVLC are
     * stopped and released before new ones are made, so only one pair exists at a time. End of
     * media or an error hides the strip 250 ms later.
     */
    private void showVlcVideoBanner(String playableUrl) {
        if (isBannerActive) return;
        isBannerActive = true;
        bannerContainer = findViewById(R.id.bannerContainer);
        bannerVlcVideoLayout = findViewById(R.id.bannerVlcVideoLayout);
        if (bannerContainer == null || bannerVlcVideoLayout == null) {
            Log.e(TAG, "Banner container or video layout not found!");
            isBannerActive = false;
            return;
        }
        // Boyutları ayarla
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
        // dpToPx scales by screen density. At a density of 2.75, 120 dp becomes 330 px.
        params.height = dpToPx(120);
        bannerContainer.setLayoutParams(params);

        // TEMİZLİK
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
        } catch (Exception ignored) {}

        // Görünür yap
        bannerVlcVideoLayout.setVisibility(View.VISIBLE);
        bannerContainer.setVisibility(View.VISIBLE);
        // Fade-in efecti:
        bannerContainer.setAlpha(0f);
        // Alpha was set to 0 just above, so the strip fades in over 180 ms. hideVlcVideoBanner
        // sets alpha back to 1 after its fade-out.
        bannerContainer.animate()
                .alpha(1f)
                .setDuration(180)
                .start();

        bannerVlcVideoLayout.setAlpha(1f);
        bannerVlcVideoLayout.setBackgroundColor(Color.BLACK);
        bannerContainer.setBackgroundColor(Color.TRANSPARENT);
        bannerContainer.bringToFront();

        // VLC oynatıcı
        ArrayList<String> vlcOptions = new ArrayList<>();
        vlcOptions.add("--no-drop-late-frames");      // Gecikmiş kareleri düşürme
        vlcOptions.add("--no-skip-frames");           // Zorunlu kare atlamayı kapat
        vlcOptions.add("--network-caching=1500");     // Ağ tampon süresi (ms)

        bannerLibVLC = new LibVLC(this, vlcOptions);
        bannerVlcMediaPlayer = new MediaPlayer(bannerLibVLC);
        // Binds the player's video output to the strip's layout. detachViews must run before
        // release, as the cleanup blocks do.
        bannerVlcMediaPlayer.attachViews(bannerVlcVideoLayout, null, false, false);

        VLCVideoLayout videoLayout = bannerVlcVideoLayout;
        bannerVlcMediaPlayer.setEventListener(event -> {
            if (event.type == MediaPlayer.Event.EndReached ||
                    event.type == MediaPlayer.Event.EncounteredError) {
                // Hiding is posted through runOnUiThread and then delayed 250 ms on the layout.
                // Both end of media and errors lead to hideVlcVideoBanner, which returns early if
                // the banner was already hidden.
                runOnUiThread(() -> videoLayout.postDelayed(this::hideVlcVideoBanner, 250));
            }
        });


        try {
            Uri videoUri = Uri.parse(playableUrl);
            Media media = new Media(bannerLibVLC, videoUri);
            bannerVlcMediaPlayer.setMedia(media);
            // The Media is released right after being handed to the player, so the player is the
            // only holder left.
            media.release();
            bannerVlcMediaPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "Failed to play banner video: " + e.getMessage());
            runOnUiThread(this::hideVlcVideoBanner);
        }
    }

    /**
     * Hides the strip and frees its player. The flag check makes repeat calls (end event, error
     * path, onDestroy) do nothing after the first. The surface is painted black before the fade so
     * the last frame is not left on screen. The player and LibVLC are released at once, while the
     * 200 ms fade is still running. After the fade, the strip's height goes back to 0 and its
     * video layout is swapped for a new one.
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
                            bannerVlcVideoLayout.setBackgroundColor(Color.BLACK);
                        }
                        bannerContainer.setVisibility(View.GONE);
                        bannerContainer.setAlpha(1f); // sonraki açılış için alpha sıfırla

                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
                        params.height = 0;
                        bannerContainer.setLayoutParams(params);

                        // Eski VLCVideoLayout referansı kaldı mı kaldırırız
                        if (bannerContainer != null && bannerVlcVideoLayout != null) {
                            bannerContainer.removeView(bannerVlcVideoLayout);
                            // Yerine temiz bir layout oluşturup yeniden iliştir (bir sonraki çekimde temiz açılsın)
                            bannerVlcVideoLayout = new VLCVideoLayout(this);
                            bannerVlcVideoLayout.setId(R.id.bannerVlcVideoLayout);
                            bannerVlcVideoLayout.setVisibility(View.GONE);
                            bannerContainer.addView(bannerVlcVideoLayout, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    })
                    .start();
        }

        // Oynatıcıyı ve LibVLC'yi serbest bırak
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
        } catch (Exception ignored) {}
    }

    /**
     * Depth-first search that returns the first SurfaceView in view order, or null if the tree has
     * none.
     */
    private SurfaceView findSurfaceView(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SurfaceView s = findSurfaceView(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * Paints the found SurfaceView black. lockCanvas returns null when the surface is not ready,
     * and then nothing is drawn. The canvas is unlocked and posted only when it was locked, and
     * the finally block still does this if drawing throws.
     */
    private void clearVlcVideoSurface(VLCVideoLayout layout) {
        SurfaceView sv = null;

        // VLCVideoLayout içindeki SurfaceView’ı bul
        if (layout != null) {
            sv = findSurfaceView(layout);
        }

        if (sv != null) {
            Canvas canvas = null;
            SurfaceHolder holder = sv.getHolder();
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel, so at a density of 1.5, 1 dp gives 2 px rather than 1.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    private void toggleControlsVisibility() {
        isControlsVisible = !isControlsVisible;
        if (videoControlsBar != null)
            videoControlsBar.setVisibility(isControlsVisible ? View.VISIBLE : View.GONE);
        scheduleHideControls();
    }
    private void showControls() {
        Log.d("PlayerControls", "showControls() called");
        isControlsVisible = true;
        if (videoControlsBar != null) videoControlsBar.setVisibility(View.VISIBLE);
        scheduleHideControls();
    }

    private void hideControls() {
        Log.d("PlayerControls", "hideControls() called");
        isControlsVisible = false;
        if (videoControlsBar != null) videoControlsBar.setVisibility(View.GONE);
    }
    /**
     * Any pending hide is removed first, so each call leaves at most one hide queued, 3.5 s ahead.
     * Nothing is queued while the controls are hidden.
     */
    private void scheduleHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
        if (isControlsVisible && videoControlsBar != null) {
            hideControlsHandler.postDelayed(this::hideControls, AUTO_HIDE_DELAY_MS);
        }
    }
    /**
     * The icon shows the action the next tap will do: play while paused, pause while playing. With
     * no player, for example after a failed final retry, the tap does nothing.
     */
    private void togglePlayPause() {
        if (exoPlayer != null) {
            if (exoPlayer.isPlaying()) {
                exoPlayer.pause();
                btnPlayPause.setImageResource(R.drawable.ic_wmp_play);
            } else {
                exoPlayer.play();
                btnPlayPause.setImageResource(R.drawable.ic_wmp_pause);
            }
        }
    }

    /**
     * Rebuilds filteredChannels from the full list on every keystroke. A blank or whitespace-only
     * query restores all channels. Otherwise it keeps channels whose name contains the query,
     * ignoring case in the device locale, and skips channels with no name. The selection and title
     * are cleared, but the player keeps running the current stream.
     */
    private void filterChannels(String query) {
        filteredChannels.clear();
        if (query.trim().isEmpty()) {
            filteredChannels.addAll(channels);
        } else {
            String lowerCase = query.toLowerCase(Locale.getDefault());
            for (ChannelModel channel : channels) {
                if (channel.name != null && channel.name.toLowerCase(Locale.getDefault()).contains(lowerCase)) filteredChannels.add(channel);
            }
        }
        selectedIndex = -1; // Filtre değiştiğinde seçimi temizle


        channelAdapter.setFilteredList(filteredChannels);
        channelAdapter.setSelectedIndex(selectedIndex);
        channelAdapter.notifyDataSetChanged();
        channelTitle.setText(""); // Başlık seçim yapılana kadar boş kalsın
    }

    private void setSystemUIVisible(boolean show) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), show);

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), playerView);
        if (show) {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        } else {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Sets padding to zero on the content root, the bars, the player and the player's root layout.
     * Padding left from system bar insets would otherwise leave gaps around the video once the
     * bars are hidden.
     */
    private void clearAllPaddings() {
        // 1. content view padding
        View decor = findViewById(android.R.id.content);
        if (decor != null) decor.setPadding(0, 0, 0, 0);

        // 2. topBar padding
        if (topBar != null) topBar.setPadding(0, 0, 0, 0);

        // 3. bottomBar padding
        if (bottomBar != null) bottomBar.setPadding(0, 0, 0, 0);

        // 4. playerView padding
        if (playerView != null) playerView.setPadding(0, 0, 0, 0);
        if (playerContainer != null) playerContainer.setPadding(0, 0, 0, 0);

        // 5. playerRootLinear padding
        View root = findViewById(R.id.playerRootLinear);
        if (root != null) root.setPadding(0, 0, 0, 0);

    }
    /**
     * Hides the sidebar and top bar, lets the window draw behind the system bars, clears padding,
     * then hides the bars. A swipe shows them again for a short time.
     */
    private void enterFullScreen() {
        isFullScreen = true;
        if (overlayControls != null) overlayControls.setVisibility(View.GONE);
        if (channelSidebar != null) channelSidebar.setVisibility(View.GONE);
        if (topBar != null) topBar.setVisibility(View.GONE);

        // Tüm paddingleri sıfırla!
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        clearAllPaddings();

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), playerView);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Puts the sidebar and top bar back, and makes the window fit the system bars again.
     * requestApplyInsets asks the content and top bar to receive insets again after
     * clearAllPaddings zeroed them.
     */
    private void exitFullScreen() {
        this.enableImmersiveMode();
        isFullScreen = false;
        if (overlayControls != null) overlayControls.setVisibility(View.GONE);
        if (channelSidebar != null) channelSidebar.setVisibility(View.VISIBLE);
        if (topBar != null) topBar.setVisibility(View.VISIBLE);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        View decor = findViewById(android.R.id.content);
        if (decor != null) ViewCompat.requestApplyInsets(decor);
        if (topBar != null) ViewCompat.requestApplyInsets(topBar);

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), playerView);
        insetsController.show(WindowInsetsCompat.Type.systemBars());
        this.enableImmersiveMode();
    }

    private void toggleSystemUIandMenus() {
        if (overlayControls.getVisibility() == View.VISIBLE ||
                (topBar != null && topBar.getVisibility() == View.VISIBLE) ||
                (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE)) {

            // Menü/buton barları gizlenirken paddingleri temizle
            if (overlayControls != null) overlayControls.setVisibility(View.GONE);
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);

            setSystemUIVisible(false);
            clearAllPaddings(); // Hem full hem normal modda gelen padding’i kaldır
        } else {
            // Menü/buton barları açılırken insetleri yeniden uygula
            if (overlayControls != null) overlayControls.setVisibility(View.VISIBLE);
            if (topBar != null) {
                topBar.setVisibility(View.VISIBLE);
                ViewCompat.requestApplyInsets(topBar);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                ViewCompat.requestApplyInsets(bottomBar);
            }
            setSystemUIVisible(true);
        }
    }


    /**
     * Clamps the index into range: -1 becomes 0, and 7 with five channels becomes 4. It then
     * updates the title, highlight and favorite star and starts the stream from a fresh retry
     * count with HLS first. The pause icon is set because playback is expected to start.
     */
    private void selectChannel(int index) {
        if (filteredChannels.isEmpty()) return;
        if (index < 0) index = 0;
        if (index >= filteredChannels.size()) index = filteredChannels.size() - 1;

        selectedIndex = index;
        channelTitle.setText(filteredChannels.get(selectedIndex).name);

        channelAdapter.setSelectedIndex(selectedIndex);
        channelAdapter.notifyDataSetChanged();

        // Favorileri her seçimde güncelle
        favorites = new HashSet<>(favPrefs.getStringSet(FAVORITES_KEY, new HashSet<>()));

        updateFavoriteIcon(); // Favori ikon güncelle
        playChannelRobust(filteredChannels.get(selectedIndex).streamUrl, true, 0);
        btnPlayPause.setImageResource(R.drawable.ic_wmp_pause);
    }

    /**
     * Opens a dialog whose seek bar maps one-to-one onto the media stream's volume steps. The
     * label shows whole percent with integer division: step 7 of 15 shows 700 / 15 = 46%. Each
     * move sets the system volume at once with no flags, so no system volume panel appears, and OK
     * only closes the dialog.
     */
    private void showVolumeDialog() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Toast.makeText(this, "AudioManager not available", Toast.LENGTH_SHORT).show();
            return;
        }

        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Dialog ve UI
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tm != null ? tm.t("volume_control") : "Volume");

        // UI
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(32, 24, 32, 12);

        // % olarak yazı
        TextView volumeText = new TextView(this);
        volumeText.setText(String.format(Locale.getDefault(), "%d%%", currentVolume * 100 / maxVolume));
        volumeText.setGravity(Gravity.CENTER_HORIZONTAL);
        volumeText.setTextSize(18);

        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);

        container.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(volumeText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(container);

        // OK butonu
        builder.setPositiveButton(tm != null ? tm.t("ok") : "OK", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        // SeekBar dinleyici
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeText.setText(String.format(Locale.getDefault(), "%d%%", progress * 100 / maxVolume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        dialog.show();
    }

    /**
     * Matches favorites by the channel's streamId. A non-favorite shows an outline star at 55%
     * opacity. With no selected channel, for example after a search, the icon keeps its last
     * state.
     */
    private void updateFavoriteIcon() {
        if (filteredChannels != null && selectedIndex >= 0 && selectedIndex < filteredChannels.size()) {
            ChannelModel channel = filteredChannels.get(selectedIndex);
            String streamId = channel.streamId;
            boolean isFav = favorites.contains(streamId);
            favoriteIcon.setImageResource(isFav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
            favoriteIcon.setAlpha(isFav ? 1.0f : 0.55f);
        }
    }

    private static final String FAVORITES_URL =
            "https://cloud.example/appData/favorites.php";

    /**
     * Reloads the stored set and flips the current channel's streamId in it. It starts the remote
     * sync, saves the new set locally with apply(), and refreshes the star. The local change stays
     * even if the remote call fails. RESULT_OK tells the launching activity that favorites may
     * have changed.
     */
    private void toggleFavoriteForCurrentChannel() {
        if (filteredChannels == null || selectedIndex < 0 || selectedIndex >= filteredChannels.size()) {
            return;
        }

        ChannelModel channel = filteredChannels.get(selectedIndex);
        String streamId = channel.streamId;

        // 🔹 Local favorites senkronize
        favorites = new HashSet<>(favPrefs.getStringSet(FAVORITES_KEY, new HashSet<>()));

        if (favorites.contains(streamId)) {
            favorites.remove(streamId);
            Toast.makeText(this, tm.t("removed_from_favorites"), Toast.LENGTH_SHORT).show();
            syncFavoriteToCloud(channel, false);   // 🔻 Cloud sync
        } else {
            favorites.add(streamId);
            Toast.makeText(this, tm.t("added_to_favorites"), Toast.LENGTH_SHORT).show();
            syncFavoriteToCloud(channel, true);    // 🔺 Cloud sync
        }

        favPrefs.edit().putStringSet(FAVORITES_KEY, favorites).apply(); // 🔹 Local kaydet
        updateFavoriteIcon();
        setResult(RESULT_OK);
    }

    /**
     * Posts an add or delete to the favorites endpoint on a new thread, since Android does not
     * allow network calls on the main thread. The body is form-encoded with action, username, a
     * fixed stream_type of live, and the channel's URL and name as UTF-8. Failures and the
     * response code are only logged.
     */
    private void syncFavoriteToCloud(ChannelModel channel, boolean isAdd) {
        new Thread(() -> {
            try {
                String action = isAdd ? "save" : "delete";
                String params =
                        "action=" + action +
                                "&username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") +
                                "&stream_type=" + "live" +
                                "&stream_url=" + URLEncoder.encode(channel.streamUrl, "UTF-8") +
                                "&stream_title=" + URLEncoder.encode(channel.name, "UTF-8");
                URL url = new URL(FAVORITES_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.flush();
                os.close();
                // Reading the response code waits for the server's reply, and so completes the
                // request; the code itself is only logged.
                int code = conn.getResponseCode();
                Log.d(TAG, "Cloud favorite " + action + " response=" + code);
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync favorite", e);
            }
        }).start();
    }

    /**
     * Both helpers check for a missing view. showErrorMessage keeps the previous text when the
     * message is null.
     */
    private void showLoadingSpinner(boolean show) { if (loadingSpinner != null) loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE); }
    private void showErrorMessage(boolean show, String message) {
        if (errorMessageView != null) {
            errorMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && message != null) errorMessageView.setText(message);
        }
    }

    /**
     * Used after an announcement video. isPlaying() is checked right after setPlayWhenReady(true),
     * so a player that still needs to buffer also counts as "not resumed". It is then rebuilt from
     * the URL of the stream it was playing after 500 ms, also when a search cleared the selection.
     */
    private void safeResumeChannel() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            // Oynatma devam etmediyse kısa bir gecikmeyle yeniden başlat
            if (!exoPlayer.isPlaying()) {
                Log.w(TAG, "Player did not resume properly, re-initializing stream...");
                String streamUrl = currentStreamUrl;
                releasePlayer();
                playerView.postDelayed(() ->
                        playChannelRobust(streamUrl, true, 0), 500);
            }
        } else {
            playChannelRobust(currentStreamUrl, true, 0);
        }
    }

    /**
     * Records url as current, drops any previous player, and builds a new ExoPlayer with an HLS or
     * a progressive source over the same HTTP factory. Setting currentStreamUrl first is what lets
     * an older stream's pending retry see it has been replaced. On error it logs the cause and
     * either falls back, retries or gives up, then releases the failed player.
     */
    private void playChannelRobust(final String url, final boolean tryHlsFirst, final int retryCount) {
        currentStreamUrl = url;
        releasePlayer();
        showErrorMessage(false, null);
        showLoadingSpinner(true);

        Log.d(TAG, "[PLAY] url=" + url + ", tryHlsFirst=" + tryHlsFirst + ", retry=" + retryCount);
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);

        // Cross-protocol redirects are allowed, so an http URL that redirects to https, or the
        // reverse, is still followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) VLC/3.0.0 Chrome/89.0.4389.82")
                .setAllowCrossProtocolRedirects(true);

        MediaItem mediaItem = MediaItem.fromUri(url);
        BaseMediaSource mediaSource;
        if (tryHlsFirst) {
            mediaSource = new HlsMediaSource.Factory(httpFactory)
                    .createMediaSource(mediaItem);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(mediaItem);
        }

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (playerView != null) {
                    playerView.setKeepScreenOn(isPlaying);
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "[ERROR] While playing: " + url, error);
                showLoadingSpinner(false);
                showErrorMessage(true, tm.t("failed_to_play_channel"));

                // Hata detaylarını ayıkla ve logla
                Throwable cause = error.getCause();
                if (cause != null) {
                    Log.e(TAG, "Root cause: " + cause.getClass().getName() + " - " + cause.getMessage());
                }
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException resp = (HttpDataSource.InvalidResponseCodeException) cause;
                    Log.e(TAG, "HTTP Status: " + resp.responseCode + ", Headers: " + resp.headerFields);
                }

                // ParserException fallback (UnrecognizedInputFormatException is one)
                if (cause instanceof ParserException && tryHlsFirst) {
                    Log.d(TAG, "[FALLBACK] HLS failed with format error, retrying as Progressive...");
                    Toast.makeText(ChannelPlayerActivity.this, tm.t("format_not_recognized_retrying"), Toast.LENGTH_SHORT).show();
                    playChannelRobust(url, false, retryCount + 1);
                    return;
                }

                // Genel retry
                if (retryCount < MAX_RETRY_COUNT) {
                    Toast.makeText(ChannelPlayerActivity.this,
                            tm.t("loading_failed_retrying") + " (" + (retryCount + 1) + ")",
                            Toast.LENGTH_SHORT).show();
                    // Retries go through timeHandler, so removeCallbacksAndMessages in onDestroy
                    // also drops any retry still waiting. A channel chosen meanwhile has replaced
                    // this stream, and then the retry is dropped too.
                    timeHandler.postDelayed(() -> {
                        if (url.equals(currentStreamUrl)) playChannelRobust(url, tryHlsFirst, retryCount + 1);
                    }, RETRY_DELAY_MS);
                } else {
                    Toast.makeText(ChannelPlayerActivity.this, tm.t("unable_to_load_channel"), Toast.LENGTH_LONG).show();
                }
                releasePlayer();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        showLoadingSpinner(true);
                        break;
                    // A successful start hides the spinner and any earlier error text.
                    case Player.STATE_READY:
                        showLoadingSpinner(false);
                        showErrorMessage(false, null);
                        if (announcementManagerStarted) {
                            // Reset the timer after successful playback
                            AnnouncementManager.getInstance().resetAnnouncementTimer();
                            Log.d(TAG, "[Announcement] Timer reset after content playback started.");
                        }
                        break;
                    case Player.STATE_ENDED:
                    case Player.STATE_IDLE:
                        showLoadingSpinner(false);
                        break;
                }
            }
        });
    }

    /**
     * Device-locale text with short weekday, day, short month, year and 24-hour time. The format
     * object is built on each call, once a second.
     */
    private void updateDateTime() {
        String now = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date());
        dateTimeText.setText(now);
    }

    /**
     * indexOf matches by equals on the filtered list. Tapping the channel that is already selected
     * does nothing, so its stream is not restarted.
     */
    private void onChannelClicked(ChannelModel channel) {
        int clickedIndex = filteredChannels.indexOf(channel);
        if (clickedIndex != -1 && clickedIndex != selectedIndex) selectChannel(clickedIndex);
    }

    private void enterPiPMode() {
        PictureInPictureParams params = new PictureInPictureParams.Builder().build();
        enterPictureInPictureMode(params);
    }
    /**
     * Cycles FIT to FILL to ZOOM and back to FIT. Any other value also goes to FIT.
     */
    private void toggleAspectRatio() {
        if (playerView == null) {
            Toast.makeText(this, tm.t("player_not_ready"), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (currentAspectRatio) {
            case FIT:
                setAspectRatio(AspectRatioMode.FILL); break;
            case FILL:
                setAspectRatio(AspectRatioMode.ZOOM); break;
            case ZOOM:
            default:
                setAspectRatio(AspectRatioMode.FIT); break;
        }
    }
    /**
     * The mode is stored before the view check, so the next toggle moves on from it even if the
     * view is missing.
     */
    private void setAspectRatio(AspectRatioMode mode) {
        currentAspectRatio = mode;
        if (playerView == null) return;
        String modeStr = "";
        switch (mode) {
            case FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                modeStr = tm.t("fit"); break;
            case FILL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                modeStr = tm.t("fill"); break;
            case ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                modeStr = tm.t("zoom"); break;
        }
        Toast.makeText(this, tm.t("aspect_ratio") + ": " + modeStr, Toast.LENGTH_SHORT).show();
    }
    /**
     * Setting the field to null is what tells other methods (togglePlayPause, safeResumeChannel,
     * playAnnouncementVideo) that no player exists.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }
    @Override
    protected void onDestroy() {
        // Clearing the listener stops announcements from reaching this activity. Clearing
        // timeHandler stops both the clock and any pending stream retry. A video banner still
        // playing is stopped and released with its LibVLC.
        super.onDestroy();
        if (playerView != null) playerView.setKeepScreenOn(false);

        AnnouncementManager.getInstance().setListener(null);
        releasePlayer();
        timeHandler.removeCallbacksAndMessages(null);
        hideBannerImmediate();
        hideVlcVideoBanner();
        if (speedTestHelper != null) speedTestHelper.stop();
    }

    /**
     * Lets content draw behind the system bars and hides the status and navigation bars, which
     * come back for a short time on a swipe.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.systemBars()); // Hem status hem navigation bar!
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Ignores a new popup while one is showing. It records whether the channel was playing and
     * pauses it with setPlayWhenReady(false), which keeps the player instead of releasing it. When
     * the dialog finishes, the channel resumes only if it had been playing.
     */
    private void playAnnouncementVideo(String fileUrl) {

        if (isPlayingAnnouncement) return; // Aynı anda iki popup video oynatılmasın
        // Içerik oynatılıyor mu kaydet
        wasPlayingBeforeAnnouncement = exoPlayer != null && exoPlayer.isPlaying();
        // Varsa aktif oynatıcıyı durdur
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);

        isPlayingAnnouncement = true;
        // Custom dialog ile duyuru videosunu göster
        AnnouncementVideoDialog.show(this, fileUrl, new AnnouncementVideoDialog.OnFinishedListener() {
            @Override
            public void onFinished() {
                if (isPlayingAnnouncement) {
                    isPlayingAnnouncement = false;
                    if (wasPlayingBeforeAnnouncement) { safeResumeChannel(); }
                }
            }
        });
    }

    /**
     * Removing the previous banner and its pending hide first means the new text gets the full 15
     * seconds and cannot be cut short by an older timer. setSelected(true) is what lets a marquee
     * TextView scroll.
     */
    private void showBannerAnnouncement(String text) {
        if (announcementBanner == null || announcementBannerText == null) return;

        hideBannerImmediate();                   // önceki bannerı temizle
        announcementBannerText.setText(text);
        announcementBannerText.setSelected(true); // marquee dönsün

        announcementBanner.setVisibility(View.VISIBLE);
        hideBannerRunnable = () -> announcementBanner.setVisibility(View.GONE);
        announcementHandler.postDelayed(hideBannerRunnable, 15_000); // 15 sn
    }

    /**
     * Cancels a pending auto-hide before hiding, so that runnable cannot fire later on a banner
     * shown after this call.
     */
    private void hideBannerImmediate() {
        if (announcementHandler != null && hideBannerRunnable != null) {
            announcementHandler.removeCallbacks(hideBannerRunnable);
        }
        if (announcementBanner != null) announcementBanner.setVisibility(View.GONE);
    }

    /**
     * In picture-in-picture only the video stays visible. On return, the sidebar and top bar come
     * back only outside full screen, so a full-screen layout is kept.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            if (overlayControls != null) overlayControls.setVisibility(View.GONE);
            if (channelSidebar != null) channelSidebar.setVisibility(View.GONE);
            if (topBar != null) topBar.setVisibility(View.GONE);
        } else {
            if (!isFullScreen) {
                if (channelSidebar != null) channelSidebar.setVisibility(View.VISIBLE);
                if (topBar != null) topBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
