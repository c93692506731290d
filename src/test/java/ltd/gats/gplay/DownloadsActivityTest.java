/*
 * Tests the offline downloads screen using files placed as the movie player would leave them.
 * place copies the stub clip into Downloads/GPlay and saves a record whose download and expiry
 * times are epoch seconds. Each test opens Downloads from the main menu as demo. The tests check
 * row order, the French expiry labels, search, single and bulk deletion, offline play with resume,
 * refusal of missing or expired files, and the splash screen's purge of expired entries.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import ltd.gats.gplay.databinding.ActivityDownloadsBinding;
import ltd.gats.gplay.databinding.ActivityMoviePlayerBinding;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * One day in seconds, matching the second-based timestamps given to place.
     */
    private static final long DAY = 24 * 60 * 60;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** A download as the movie player leaves it: the clip in Downloads/GPlay and its record. */
    private static File place(String title, long downloadedAt, long expiresAt) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GPlay");
        dir.mkdirs();
        // Spaces become underscores, so "Big Chase" is stored as Big_Chase.mp4.
        File file = new File(dir, title.replace(' ', '_') + ".mp4");
        // REPLACE_EXISTING lets a title be placed again over a file left by an earlier test.
        Files.copy(new File("stubs/panel/media/clip.mp4").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DownloadManagerHelper.saveDownload(context, new DownloadItem(file.getName(), file.getAbsolutePath(), title, "movie",
                downloadedAt, expiresAt, "http://127.0.0.1:" + TestSupport.PORT + "/images/poster.png"));
        return file;
    }

    /** Logs in as demo and presses the main menu's Downloads icon. */
    private static DownloadsActivity openDownloads() {
        MainMenuActivity menu = MainMenuActivityTest.logInAsDemo();
        menu.findViewById(R.id.btnDownloads).performClick();
        // The menu click only records the intent; the activity is built from it here.
        return Robolectric.buildActivity(DownloadsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView list(DownloadsActivity downloads) {
        return downloads.findViewById(R.id.downloadsRecyclerView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm button completes before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsExpiryBadgesSearchesAndDeletes() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        // Big Chase expires in 3 days less an hour, Night Run in 3 hours less ten minutes, and Old
        // Reel expired five seconds ago. They were downloaded 30, 20 and 10 seconds ago.
        File chase = place("Big Chase", now - 30, now + 3 * DAY - 3600);
        File run = place("Night Run", now - 20, now + 3 * 3600 - 600);
        File old = place("Old Reel", now - 10, now - 5);
        DownloadsActivity downloads = openDownloads();
        ActivityDownloadsBinding ui = ActivityDownloadsBinding.bind(((ViewGroup) downloads.findViewById(android.R.id.content)).getChildAt(0));

        // For these times, the order is newest download first.
        assertEquals(Arrays.asList("Old Reel", "Night Run", "Big Chase"), TestSupport.texts(list(downloads), R.id.downloadTitle));
        View first = TestSupport.row(list(downloads), 0);
        assertEquals("Expiré", text(first, R.id.downloadExpire));
        assertEquals("Non disponible", text(first, R.id.downloadStatus));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iconExpired).getVisibility());
        // Remaining time is shown rounded down: 2 h 50 min becomes 2 heures, and 2 days 23 h
        // becomes 2 jours.
        assertEquals("Expire dans 2 heures", text(TestSupport.row(list(downloads), 1), R.id.downloadExpire));
        View last = TestSupport.row(list(downloads), 2);
        assertEquals("Expire dans 2 jours", text(last, R.id.downloadExpire));
        assertEquals(View.GONE, last.findViewById(R.id.iconExpired).getVisibility());
        // The size is digits followed by an optional K or M and then o, for example "512 Ko".
        assertTrue(text(last, R.id.downloadDetails).matches("\\d+ [KM]?o"));

        // "night" finds "Night Run", so matching ignores case.
        ui.categorySearchBox.setText("night");
        assertEquals(Arrays.asList("Night Run"), TestSupport.texts(list(downloads), R.id.downloadTitle));
        TestSupport.row(list(downloads), 0).findViewById(R.id.btnDeleteDownload).performClick();
        confirm();
        assertFalse(run.exists());
        assertEquals(0, list(downloads).getAdapter().getItemCount());

        ui.categorySearchBox.setText("");
        // A long press on the title asks to delete everything; confirming removes both remaining
        // files and every record.
        ui.downloadsTitle.performLongClick();
        confirm();
        assertEquals("Tous les téléchargements supprimés.", ShadowToast.getTextOfLatestToast());
        assertFalse(chase.exists() || old.exists());
        assertEquals(0, list(downloads).getAdapter().getItemCount());
        assertTrue(DownloadManagerHelper.getAllDownloads(downloads).isEmpty());
    }

    @Test
    public void playsOfflineAndResumesButRefusesExpiredAndMissingFiles() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Lost Reel keeps its record but loses its file, Old Reel is expired and Big Chase is
        // valid. In display order they are rows 0, 1 and 2.
        File chase = place("Big Chase", now - 30, now + DAY);
        place("Old Reel", now - 20, now - 5);
        assertTrue(place("Lost Reel", now - 10, now + DAY).delete());
        DownloadsActivity downloads = openDownloads();

        TestSupport.row(list(downloads), 0).findViewById(R.id.btnPlayDownload).performClick();
        assertEquals("Fichier manquant ou corrompu.", ShadowToast.getTextOfLatestToast());
        TestSupport.row(list(downloads), 1).findViewById(R.id.btnPlayDownload).performClick();
        assertEquals("Ce contenu est expiré.", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts an activity.
        assertNull(shadowOf(downloads).getNextStartedActivity());

        TestSupport.row(list(downloads), 2).findViewById(R.id.btnPlayDownload).performClick();
        Intent intent = shadowOf(downloads).getNextStartedActivity();
        // The local file path travels as movie_url.
        assertEquals(chase.getAbsolutePath(), intent.getStringExtra("movie_url"));
        OfflinePlayerActivity player = Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup().get();
        ActivityMoviePlayerBinding ui = ActivityMoviePlayerBinding.bind(((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Big Chase", ui.topBarMovieTitle.getText().toString());
        assertEquals(View.GONE, ui.btnDownload.getVisibility());
        MoviePlayerActivityTest.waitForPlaying(ui);
        ui.btnPlayPause.performClick();
        assertEquals(R.drawable.ic_wmp_play, TestSupport.imageRes(ui.btnPlayPause));
        ui.btnPlayPause.performClick();
        ui.btnForward.performClick();
        ui.btnForward.performClick();
        // Waits until the seek bar reaches at least 20000 ms after the two forward presses.
        TestSupport.waitFor(() -> ui.seekBar.getProgress() >= 20000, 10000);
        ui.btnFullScreen.performClick();
        assertEquals(View.GONE, ui.channelSidebar.getVisibility());
        // Leaving with back stores the position that the second launch offers to resume.
        player.onBackPressed();

        OfflinePlayerActivity again = Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup().get();
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume Playback", shadowOf(resume).getTitle().toString());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.widget.SeekBar seek = again.findViewById(R.id.seekBar);
        TestSupport.waitFor(() -> seek.getProgress() >= 20000, 30000);

        // A resume that lands on its last retry is not reported as failed.
        for (Object[] state : new Object[][] {{"didSeek", true}, {"seekRetryCount", 2}, {"pendingSeekMs", (long) seek.getProgress()}}) {
            // Sets the private seek state by reflection to the last retry, with the pending target
            // equal to where the bar already is. The check is then run directly.
            Field field = OfflinePlayerActivity.class.getDeclaredField((String) state[0]);
            field.setAccessible(true);
            field.set(again, state[1]);
        }
        Method check = OfflinePlayerActivity.class.getDeclaredMethod("checkSeekWorked");
        check.setAccessible(true);
        check.invoke(again);
        assertNotEquals("Could not resume to previous position.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashRemovesExpiredDownloadsFileAndRecord() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        File kept = place("Big Chase", now - 30, now + DAY);
        File expired = place("Old Reel", now - 20, now - 5);
        // Only the splash screen is built: the expired file and record must go while the valid one
        // stays.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(expired.exists());
        assertTrue(kept.exists());
        assertEquals(1, DownloadManagerHelper.getAllDownloads(RuntimeEnvironment.getApplication()).size());
        assertEquals("Big Chase", DownloadManagerHelper.getAllDownloads(RuntimeEnvironment.getApplication()).get(0).title);
    }
}
