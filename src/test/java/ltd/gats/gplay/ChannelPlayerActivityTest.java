/*
 * Drives the live channel player against the stub panel. tapChannel and startChannel open Live as
 * demo, tap a grid row and build the player from the intent that the tap started; other test
 * classes reuse them. playing treats a channel as playing when the ExoPlayer is ready, set to play
 * and the loading spinner is gone. The tests cover the controls, search and selection, a failing
 * channel's retries, a missing channel list, and stopping a banner video along with the activity.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import ltd.gats.gplay.databinding.ActivityChannelPlayerBinding;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayerActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** Opens Live as demo and taps the channel at a row of the A-Z grid. */
    static ChannelPlayerActivity tapChannel(int row) {
        return startChannel(row).get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle later, as
     * the banner test does with pause, stop and destroy.
     */
    static ActivityController<ChannelPlayerActivity> startChannel(int row) {
        LiveActivity live = LiveActivityTest.openLive();
        TestSupport.row(live.<RecyclerView>findViewById(R.id.channelRecyclerView), row).performClick();
        Intent intent = shadowOf(live).getNextStartedActivity();
        // Confirms the tap targeted the player before building it from that intent.
        assertEquals(ChannelPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelPlayerActivity.class, intent).setup();
    }

    static boolean playing(ChannelPlayerActivity player) {
        Player exo = player.<PlayerView>findViewById(R.id.actualPlayerView).getPlayer();
        // All three conditions are needed: READY alone also holds while paused, and the spinner
        // check ties the screen to the player state.
        return exo != null && exo.getPlaybackState() == Player.STATE_READY && exo.getPlayWhenReady()
                && player.findViewById(R.id.playerLoadingSpinner).getVisibility() == View.GONE;
    }

    private static String title(ChannelPlayerActivity player) {
        return player.<TextView>findViewById(R.id.playerChannelTitle).getText().toString();
    }

    @Test
    public void tappedChannelPlaysWithWorkingControls() throws Exception {
        // Row 1 of the A-Z grid is Foot HD; row 0 is the failing Broken Feed used in the next
        // test.
        ChannelPlayerActivity player = tapChannel(1);
        ActivityChannelPlayerBinding ui = ActivityChannelPlayerBinding.bind(((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Foot HD", title(player));
        TestSupport.waitFor(() -> playing(player), 30000);

        // Next from Foot HD gives Tennis. Two Prevs then step back past Foot HD to Meteo, so the
        // order around it is Meteo, Foot HD, Tennis.
        ui.btnNext.performClick();
        assertEquals("Tennis", title(player));
        ui.btnPrev.performClick();
        ui.btnPrev.performClick();
        assertEquals("Meteo", title(player));
        // Meteo's address answers a plain video, not a playlist: it plays as progressive.
        TestSupport.waitFor(() -> playing(player), 30000);

        // Each press swaps the icon: play while paused, pause while playing.
        ui.btnPlayPause.performClick();
        assertEquals(R.drawable.ic_wmp_play, TestSupport.imageRes(ui.btnPlayPause));
        ui.btnPlayPause.performClick();
        assertEquals(R.drawable.ic_wmp_pause, TestSupport.imageRes(ui.btnPlayPause));

        // Full screen hides the sidebar and the top bar and shows the exit icon; a second press
        // brings the sidebar back.
        ui.btnFullScreen.performClick();
        assertEquals(View.GONE, ui.channelSidebar.getVisibility());
        assertEquals(View.GONE, ui.topBarLayout.getVisibility());
        assertEquals(R.drawable.ic_wmp_fullscreen_exit, TestSupport.imageRes(ui.btnFullScreen));
        ui.btnFullScreen.performClick();
        assertEquals(View.VISIBLE, ui.channelSidebar.getVisibility());

        // The favourite is stored as the channel's stream path, so the test waits for the stored
        // favorites to contain that path.
        ui.favoriteIcon.performClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite, TestSupport.imageRes(ui.favoriteIcon));
        TestSupport.waitFor(() -> TestSupport.stored("favorites").contains("/live/demo/demo123/12.m3u8"), 10000);
        ui.favoriteIcon.performClick();
        assertEquals(R.drawable.ic_favorite_border, TestSupport.imageRes(ui.favoriteIcon));

        ui.btnAspectRatio.performClick();
        assertEquals("Aspect ratio: Fill", ShadowToast.getTextOfLatestToast());

        ui.btnVolume.performClick();
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volume", shadowOf(volume).getTitle().toString());
        volume.dismiss();

        // A touch at 10,10 on the player shows the controls bar, and the bar must hide itself
        // again within ten seconds.
        ui.actualPlayerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, ui.videoControlsBar.getVisibility());
        TestSupport.waitFor(() -> ui.videoControlsBar.getVisibility() == View.GONE, 10000);

        // A search clears the highlight; Prev from there lands on the last match.
        ((android.widget.EditText) ui.searchChannelBox).setText("t");
        // -1 means no channel is selected once the list is filtered.
        assertEquals(-1, ((ChannelNameAdapter) ui.channelListRecycler.getAdapter()).getSelectedIndex());
        ui.btnPrev.performClick();
        assertEquals("Tennis", title(player));
        ((android.widget.EditText) ui.searchChannelBox).setText("ten");
        // Only Tennis matches "ten", so row 0 is Tennis.
        assertEquals(1, ui.channelListRecycler.getAdapter().getItemCount());
        TestSupport.row(ui.channelListRecycler, 0).performClick();
        assertEquals("Tennis", title(player));

        assertTrue(ui.playerDateTime.getText().length() > 0);
        // The speed label ends in Mbps once a measurement exists; up to 20 seconds are allowed.
        TestSupport.waitFor(() -> ui.txtInternetSpeed.getText().toString().endsWith("Mbps"), 20000);

        ui.btnPiP.performClick();
        assertTrue(player.isInPictureInPictureMode());
    }

    @Test
    public void failingChannelRetriesThenGivesUp() {
        ChannelPlayerActivity player = tapChannel(0);
        assertEquals("Broken Feed", title(player));
        TestSupport.waitFor(() -> "Failed to play channel".equals(
                player.<TextView>findViewById(R.id.playerErrorMessage).getText().toString()), 30000);
        // Another channel chosen while the retry waits: the retry is dropped, the choice plays on.
        player.findViewById(R.id.btnNext).performClick();
        // Next from Broken Feed is the channel at /11.m3u8, which must start playing.
        TestSupport.waitFor(() -> playing(player), 30000);
        // Idling three more seconds gives any dropped retry time to fire. The URI still ending in
        // /11.m3u8 shows that the player did not switch back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.<PlayerView>findViewById(R.id.actualPlayerView).getPlayer().getCurrentMediaItem()
                .localConfiguration.uri.toString().endsWith("/11.m3u8"));

        // Back on Broken Feed with nothing interrupting, the retries run out and end on the
        // give-up toast. Exactly five toasts are expected over the whole test.
        player.findViewById(R.id.btnPrev).performClick();
        assertEquals("Broken Feed", title(player));
        TestSupport.waitFor(() -> "Unable to load channel".equals(ShadowToast.getTextOfLatestToast()), 60000);
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void aSearchWithNoChannelListDoesNotCrash() {
        // The holder loses its list when Android restarts the process under the player.
        ChannelDataHolder.channels = null;
        // The finally block restores an empty list so later tests never start with null.
        try {
            // Built from an empty intent, with no channel chosen.
            ChannelPlayerActivity player = Robolectric.buildActivity(ChannelPlayerActivity.class, new Intent()).setup().get();
            ((android.widget.EditText) player.findViewById(R.id.searchChannelBox)).setText("foot");
            // With no list, the search yields zero rows instead of throwing.
            assertEquals(0, player.<RecyclerView>findViewById(R.id.channelListRecycler).getAdapter().getItemCount());
        } finally {
            ChannelDataHolder.channels = new java.util.ArrayList<>();
        }
    }

    @Test
    public void aVideoBannerStillPlayingStopsWithThePlayer() {
        ActivityController<ChannelPlayerActivity> controller = startChannel(1);
        ChannelPlayerActivity player = controller.get();
        // Reads the manager's current listener by reflection and calls it directly, starting a
        // video banner without waiting for the rotation.
        AnnouncementManager.AnnouncementListener listener = (AnnouncementManager.AnnouncementListener)
                TestSupport.field(AnnouncementManager.getInstance(), "currentListener");
        listener.onVideoBannerAnnouncement("http://127.0.0.1:" + TestSupport.PORT + "/media/splash.mp4");
        TestSupport.waitFor(() -> TestSupport.field(player, "bannerVlcMediaPlayer") != null
                && ((org.videolan.libvlc.MediaPlayer) TestSupport.field(player, "bannerVlcMediaPlayer")).isPlaying(), 30000);
        org.videolan.libvlc.MediaPlayer banner = (org.videolan.libvlc.MediaPlayer) TestSupport.field(player, "bannerVlcMediaPlayer");
        // Taking the activity through pause, stop and destroy must leave the banner's VLC player
        // no longer playing.
        controller.pause().stop().destroy();
        assertFalse(banner.isPlaying());
    }

}
