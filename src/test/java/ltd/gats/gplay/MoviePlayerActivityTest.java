/*
 * Plays movies from the Movies grid in MoviePlayerActivity against the stub. tapMovie opens the
 * player for a named movie, ui binds its views, and waitForPlaying waits until playback has
 * visibly started. The tests press each control and check a failed playback's message, its crash
 * log and that log's copy in Downloads. They also check the resume prompt after leaving and paid
 * downloads with their expiry. OkHttpDownloader is driven directly to test resuming a partial file
 * and dropping a cancelled retry. TestSupport.markPaid gives demo paid access; the free account is
 * used for the refusal.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ltd.gats.gplay.databinding.ActivityMoviePlayerBinding;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** Taps the movie of the given name in the Movies grid and starts the player it asks for. */
    static MoviePlayerActivity tapMovie(MoviesActivity movies, String name) {
        // The row index comes from the grid's current name order, so the tap follows whatever
        // category and sort the grid shows; an absent name gives -1.
        int row = MoviesActivityTest.names(movies).indexOf(name);
        TestSupport.row(MoviesActivityTest.movies(movies), row).performClick();
        Intent intent = shadowOf(movies).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
    }

    static ActivityMoviePlayerBinding ui(MoviePlayerActivity player) {
        return ActivityMoviePlayerBinding.bind(((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
    }

    static void waitForPlaying(ActivityMoviePlayerBinding ui) {
        // Playback counts as started only when the spinner is gone, the button shows the pause
        // icon and the seek bar has a positive max.
        TestSupport.waitFor(() -> ui.playerLoadingSpinner.getVisibility() == View.GONE
                && TestSupport.imageRes(ui.btnPlayPause) == R.drawable.ic_wmp_pause && ui.seekBar.getMax() > 0, 30000);
    }

    @Test
    public void tappedMoviePlaysWithWorkingControls() throws Exception {
        MoviesActivity movies = MoviesActivityTest.openMovies("demo", "demo123");
        MoviePlayerActivity player = tapMovie(movies, "Big Chase");
        ActivityMoviePlayerBinding ui = ui(player);
        assertEquals("Big Chase", ui.topBarMovieTitle.getText().toString());
        assertEquals("A courier races across the city.", ui.moviePlot.getText().toString());
        waitForPlaying(ui);
        assertEquals("00:30", ui.timeDuration.getText().toString());

        // Forward takes progress to at least 10000 and backward brings it below that again; both
        // are waited for since the seek lands later.
        ui.btnForward.performClick();
        TestSupport.waitFor(() -> ui.seekBar.getProgress() >= 10000, 10000);
        ui.btnBackward.performClick();
        TestSupport.waitFor(() -> ui.seekBar.getProgress() < 10000, 10000);

        // The play/pause icon flips right after each press, with no wait.
        ui.btnPlayPause.performClick();
        assertEquals(R.drawable.ic_wmp_play, TestSupport.imageRes(ui.btnPlayPause));
        ui.btnPlayPause.performClick();
        assertEquals(R.drawable.ic_wmp_pause, TestSupport.imageRes(ui.btnPlayPause));

        ui.btnSubtitles.performClick();
        assertEquals("No subtitles available", ShadowToast.getTextOfLatestToast());
        ui.btnAspectRatio.performClick();
        // The first aspect-ratio press switches to "Fill" and reports it as a toast.
        assertEquals("Fill", ShadowToast.getTextOfLatestToast());
        ui.btnVolume.performClick();
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volume", shadowOf(volume).getTitle().toString());
        volume.dismiss();

        // Tapping the current quality shows the selection bar, and choosing 720p updates the
        // label.
        ui.txtCurrentQuality.performClick();
        assertEquals(View.VISIBLE, ui.qualitySelectionBar.getVisibility());
        ui.btnQuality720p.performClick();
        assertEquals("720p", ui.txtCurrentQuality.getText().toString());

        ui.favoriteIcon.performClick();
        assertEquals(R.drawable.ic_favorite_on, TestSupport.imageRes(ui.favoriteIcon));
        // The favourite set in the player reaches the cloud under demo's movie URL.
        TestSupport.waitFor(() -> TestSupport.stored("favorites").contains("/movie/demo/demo123/101.mp4"), 10000);

        // Full screen hides the channel sidebar and swaps the icon to its exit form; a second
        // press shows the sidebar again.
        ui.btnFullScreen.performClick();
        assertEquals(View.GONE, ui.channelSidebar.getVisibility());
        assertEquals(R.drawable.ic_wmp_fullscreen_exit, TestSupport.imageRes(ui.btnFullScreen));
        ui.btnFullScreen.performClick();
        assertEquals(View.VISIBLE, ui.channelSidebar.getVisibility());

        assertTrue(ui.playerDateTime.getText().length() > 0);
        // The speed label is filled in later, so it is waited for until it ends in Mbps.
        TestSupport.waitFor(() -> ui.txtInternetSpeed.getText().toString().endsWith("Mbps"), 20000);
        ui.btnPiP.performClick();
        assertTrue(player.isInPictureInPictureMode());

        // The cloud's favourites fail to load next time: the movie stays a favourite here.
        File favourites = new File(TestSupport.store(), "favorites.json");
        Files.write(favourites.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        int failures = TestSupport.requests("Exception occurred");
        try {
            MoviePlayerActivity again = tapMovie(movies, "Big Chase");
            TestSupport.waitFor(() -> TestSupport.requests("Exception occurred") > failures, 10000);
            // The extra time lets the app handle the failed response before the icon is read; the
            // finally block deletes the broken file whatever happens.
            TestSupport.runFor(500);
            assertEquals(R.drawable.ic_favorite_on, TestSupport.imageRes(ui(again).favoriteIcon));
        } finally {
            favourites.delete();
        }
    }

    /** Counts what a download reports: [0] failures, [1] successes, [2] the last total. */
    private static OkHttpDownloader.Listener recorder(long[] seen) {
        // The callbacks write into the caller's array, and the test reads it from its waitFor
        // conditions.
        return new OkHttpDownloader.Listener() {
            @Override public void onProgress(long downloaded, long total, float speedMbps, long eta) { seen[2] = total; }
            @Override public void onSuccess(File file) { seen[1]++; }
            @Override public void onFailure(Exception e, boolean willRetry) { seen[0]++; }
            @Override public void onCancelled() {}
        };
    }

    @Test
    public void downloaderGoesOnAfterTheBytesOnDiskAndDropsTheRetryOfACancelledDownload() throws Exception {
        OkHttpDownloader downloader = new OkHttpDownloader(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Nothing listens on port 9: the first download fails, waits for its retry and is cancelled.
        long[] refused = new long[3];
        downloader.download("http://127.0.0.1:9/none.mp4", new File(dir, "none.mp4"), recorder(refused));
        TestSupport.waitFor(() -> refused[0] == 1, 10000);
        // Cancelling while the retry is pending must drop it; the final check, after two more
        // seconds, shows no second failure was reported.
        downloader.cancel();

        // The next one goes to a file that already holds the first half of the clip.
        byte[] clip = Files.readAllBytes(new File("stubs/panel/media/clip.mp4").toPath());
        File part = new File(dir, "part.mp4");
        // Integer division keeps the first half, rounding down for an odd length. The download
        // must append only the rest: the file ends byte-equal to the clip and the reported total
        // is the whole clip length, not the remaining half.
        Files.write(part.toPath(), java.util.Arrays.copyOf(clip, clip.length / 2));
        long[] seen = new long[3];
        downloader.download("http://127.0.0.1:" + TestSupport.PORT + "/movie/demo/demo123/101.mp4", part, recorder(seen));
        TestSupport.waitFor(() -> seen[1] == 1, 20000);
        assertTrue(java.util.Arrays.equals(clip, Files.readAllBytes(part.toPath())));
        assertEquals(clip.length, seen[2]);
        TestSupport.runFor(2000);
        assertEquals(1, refused[0]);
    }

    @Test
    public void missingFileShowsTheErrorAndLogsIt() throws Exception {
        // With paid access demo can open Lost Reel, whose stream fails at the stub; the later
        // download's HTTP 404 shows it is missing there.
        TestSupport.markPaid("demo");
        MoviePlayerActivity player = tapMovie(MoviesActivityTest.openMovies("demo", "demo123"), "Lost Reel");
        TextView error = player.findViewById(R.id.playerErrorMessage);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Error playing this movie.", error.getText().toString());
        // Exactly one crash log is written under crashlogs, named with the user and
        // "_playback_error_".
        File[] logs = new File(player.getExternalFilesDir(null), "crashlogs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("demo_playback_error_"));
        // The log is also copied into Downloads through MediaStore. Insert 0 is checked for its
        // name and relative path, and row id 1 is read back for the header lines.
        ContentValues copy = shadowOf(player.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(logs[0].getName(), copy.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, copy.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        String copied = new String(player.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(copied.startsWith("Playback error at: ") && copied.contains("\nUsername: demo\nInternet speed at error: "));
        // The crash log's file name also reaches the stub's reports.
        TestSupport.waitFor(() -> TestSupport.stored("reports").contains(logs[0].getName()), 10000);

        // A download that fails gives the announcements back.
        player.findViewById(R.id.btnDownload).performClick();
        TestSupport.waitFor(() -> "Download failed: HTTP 404".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The private isPaused field is read by reflection and must be false once the download has
        // failed.
        assertEquals(false, TestSupport.field(AnnouncementManager.getInstance(), "isPaused"));
    }

    @Test
    public void leavingAndReopeningOffersTheResumePrompt() {
        TestSupport.markPaid("demo");
        MoviesActivity movies = MoviesActivityTest.openMovies("demo", "demo123");
        MoviePlayerActivity player = tapMovie(movies, "Night Run");
        ActivityMoviePlayerBinding ui = ui(player);
        waitForPlaying(ui);
        ui.seekBar.setProgress(12000);
        ui.btnForward.performClick();
        TestSupport.waitFor(() -> ui.seekBar.getProgress() >= 10000, 10000);
        // Leaving the player stores the position in the stub's history; the wait shows the entry
        // arrives with the movie's URL and title.
        player.onBackPressed();
        TestSupport.waitFor(() -> TestSupport.stored("history").contains("/movie/demo/demo123/102.mp4"), 10000);
        assertTrue(TestSupport.stored("history").contains("\"stream_title\": \"Night Run\""));

        MoviePlayerActivity again = tapMovie(movies, "Night Run");
        // Reopening the same movie asks to resume, and accepting starts playback at or past the
        // saved 10000 progress.
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume playback", shadowOf(resume).getTitle().toString());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityMoviePlayerBinding ui2 = ui(again);
        waitForPlaying(ui2);
        TestSupport.waitFor(() -> ui2.seekBar.getProgress() >= 10000, 10000);

        // A new Movies screen lists the watched movie under HISTORY (1).
        MoviesActivity list = MoviesActivityTest.openMovies("demo", "demo123");
        TestSupport.waitFor(() -> TestSupport.texts(MoviesActivityTest.categories(list), R.id.categoryName).contains("HISTORY (1)"), 10000);
    }

    @Test
    public void paidDownloadIsRecordedWithItsExpiryAndFreeAccountsAreRefused() {
        TestSupport.markPaid("demo");
        MoviePlayerActivity player = tapMovie(MoviesActivityTest.openMovies("demo", "demo123"), "Big Chase");
        ActivityMoviePlayerBinding ui = ui(player);
        waitForPlaying(ui);
        ui.btnDownload.performClick();
        // expiry returns 0 until the download is recorded, so the wait ends once the item exists
        // with a positive expiry.
        TestSupport.waitFor(() -> expiry("Big Chase") > 0, 30000);
        File file = new File(new File(player.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GPlay"), "Big_Chase.mp4");
        // The file matches the stub clip's size, so the whole clip was written to the app's
        // downloads folder.
        assertEquals(new File("stubs/panel/media/clip.mp4").length(), file.length());
        DownloadItem item = download("Big Chase");
        // With no shorter subscription, the expiry is two days after the download: 2*24*60*60 =
        // 172800, so both times are in seconds.
        assertEquals(2 * 24 * 60 * 60, item.expiresAt - item.downloadedAt);

        // A subscription that ends sooner caps the expiry: the main menu hands login's exp_date on.
        long end = item.downloadedAt + 3600;
        Robolectric.buildActivity(MainMenuActivity.class, new Intent().putExtra("username", "demo")
                .putExtra("exp_date", String.valueOf(end))).setup();
        ui.btnDownload.performClick();
        TestSupport.waitFor(() -> expiry("Big Chase") == end, 30000);

        // For the free account the download button shows the subscription dialog instead of
        // starting a download.
        MoviePlayerActivity free = tapMovie(MoviesActivityTest.openMovies("free", "free123"), "Big Chase");
        free.findViewById(R.id.btnDownload).performClick();
        assertEquals("Subscription required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Scans every recorded download and returns the first one with this title, or null when none
     * has it.
     */
    private static DownloadItem download(String title) {
        List<DownloadItem> items = DownloadManagerHelper.getAllDownloads(RuntimeEnvironment.getApplication());
        for (DownloadItem item : items) if (title.equals(item.title)) return item;
        return null;
    }

    static long expiry(String title) {
        DownloadItem item = download(title);
        return item == null ? 0 : item.expiresAt;
    }

}
