/*
 * Runs the announcement rotation over a live player screen and waits until every kind of
 * announcement has appeared. setUp starts the stub panel and loads a three-entry rotation: a text
 * banner, a full video and a video banner, one second each. It also resets the manager singleton.
 * tearDown writes the stub's shipped rotation file back. Each test opens a player and keeps the
 * rotation paused until playback is ready, then resumes it and waits for each kind.
 */
package ltd.gats.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ltd.gats.gplay.databinding.ActivityMoviePlayerBinding;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementManagerTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
        TestSupport.putConfig("announcements_cfg.csv",
                "text:Breaking news;1s\nvideo:media/splash.mp4;1s\nvideo_banner:media/splash.mp4;1s\n");
        // The rotation is fetched once per process: start each test with a new one.
        TestSupport.resetInstance(AnnouncementManager.class);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.putConfig("announcements_cfg.csv",
                new String(Files.readAllBytes(Paths.get("stubs/panel/cfg/announcements_cfg.csv")), StandardCharsets.UTF_8));
    }

    /**
     * Lets the rotation run once the content plays, until the text banner, the video dialog with
     * the content resumed after it, and the video banner shown and hidden again have all been seen.
     */
    private static void seeEachAnnouncement(Activity player, BooleanSupplier playing) {
        View text = player.findViewById(R.id.announcementBanner);
        TextView words = player.findViewById(R.id.announcementBannerText);
        // Slots: 0 is the text banner with the expected words, 1 the video dialog showing, 2 the
        // content playing again after that dialog, 3 the video banner visible, and 4 that banner
        // hidden after being seen. The wait ends on 0, 2 and 4 alone, because 2 can only be set
        // after 1 and 4 only after 3.
        boolean[] seen = new boolean[5];
        TestSupport.waitFor(() -> {
            if (text.getVisibility() == View.VISIBLE && "Breaking news".equals(words.getText().toString())) seen[0] = true;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AnnouncementVideoDialog && dialog.isShowing()) seen[1] = true;
            else if (seen[1] && playing.getAsBoolean()) seen[2] = true;
            View banner = player.findViewById(R.id.bannerContainer);
            if (banner.getVisibility() == View.VISIBLE) seen[3] = true;
            else if (seen[3]) seen[4] = true;
            return seen[0] && seen[2] && seen[4];
        }, 90000);
        AnnouncementManager.getInstance().pause();
    }

    @Test
    public void channelPlayerShowsEachKindAndResumesTheChannel() throws Exception {
        ChannelPlayerActivity player = ChannelPlayerActivityTest.tapChannel(1);
        // Held paused until the channel plays, so the rotation starts with content already
        // playing, as the resumed-content check after the video dialog expects.
        AnnouncementManager.getInstance().pause();
        TestSupport.waitFor(() -> ChannelPlayerActivityTest.playing(player), 30000);
        AnnouncementManager.getInstance().resume();
        seeEachAnnouncement(player, () -> ChannelPlayerActivityTest.playing(player));
    }

    @Test
    public void moviePlayerShowsEachKindAndResumesTheMovie() {
        MoviePlayerActivity player = MoviePlayerActivityTest.tapMovie(MoviesActivityTest.openMovies("demo", "demo123"), "Big Chase");
        AnnouncementManager.getInstance().pause();
        ActivityMoviePlayerBinding ui = MoviePlayerActivityTest.ui(player);
        MoviePlayerActivityTest.waitForPlaying(ui);
        AnnouncementManager.getInstance().resume();
        // The movie counts as playing when its play/pause button shows the pause icon.
        seeEachAnnouncement(player, () -> TestSupport.imageRes(ui.btnPlayPause) == R.drawable.ic_wmp_pause);
    }
}
