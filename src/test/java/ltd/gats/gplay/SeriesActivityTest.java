/*
 * Robolectric tests of the series list screen and the details and player screens it leads to, run
 * against the stub panel. The order of steps is: openSeries logs in as demo, starts SeriesActivity
 * from the intent the menu fired, and waits for the grid to fill. From there, details taps a grid
 * row and builds the details screen from the intent that tap started. The tests drive categories,
 * search, sort, favourites and episode playback through the views, then read back what the stub
 * stored. setUp must run before each test so the stub and the singletons start fresh.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.gats.gplay.databinding.ActivityMoviePlayerBinding;
import ltd.gats.gplay.databinding.ActivitySeriesBinding;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    @Before
    public void setUp() throws Exception {
        // The first call launches the stub server. Each later call clears its paid and cut lists,
        // so no test inherits another's paid user or broken answers.
        TestSupport.startStub();
        // The translation singleton is dropped so it does not keep the previous test's
        // application.
        TestSupport.resetTranslations();
        // Android creates the manifest's providers when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Logs in as demo, presses the Series tile and waits for the panel's and the CSV's series. */
    static SeriesActivity openSeries() {
        // Three is what the unpaid demo account sees: Blocks, Harbor and Tides.
        return openSeries(3);
    }

    /**
     * count is the number of grid items to wait for. Callers pass 4 once the account is marked
     * paid, because the paid bouquet adds a series.
     */
    static SeriesActivity openSeries(int count) {
        MainMenuActivity menu = MainMenuActivityTest.logInAsDemo();
        menu.findViewById(R.id.btnSeries).performClick();
        // The menu's started intent is passed on so the screen gets the same extras it would on a
        // device.
        ActivityController<SeriesActivity> controller = Robolectric.buildActivity(SeriesActivity.class, shadowOf(menu).getNextStartedActivity());
        // The lists the screen shows change on the UI thread only, not on the loading one.
        AtomicBoolean offUi = TestSupport.changedOffUi(controller.get(), "categories", "allSeries");
        SeriesActivity series = controller.setup().get();
        // The main looper is advanced in 50 ms steps until the grid holds count items, failing
        // after 30 s.
        TestSupport.waitFor(() -> grid(series).getAdapter().getItemCount() == count, 30000);
        assertFalse(offUi.get());
        return series;
    }

    static RecyclerView categories(SeriesActivity series) {
        return series.findViewById(R.id.categoryRecyclerView);
    }

    static RecyclerView grid(SeriesActivity series) {
        return series.findViewById(R.id.channelRecyclerView);
    }

    static List<String> names(SeriesActivity series) {
        return TestSupport.texts(grid(series), R.id.seriesTitle);
    }

    @Test
    public void categoriesSearchesSortAndFavourites() {
        SeriesActivity series = openSeries();
        // bind fails the test if the content root lacks a view the binding requires.
        ActivitySeriesBinding.bind(((ViewGroup) series.findViewById(android.R.id.content)).getChildAt(0));
        // ALL counts all three series, while FAVORITES and HISTORY start at zero. The list then
        // shows the panel's and the CSV's categories, each with its own count, so Kids appears
        // twice with 1 and 0.
        assertEquals(Arrays.asList("ALL (3)", "FAVORITES (0)", "HISTORY (0)", "Drama (1)", "Kids (1)", "New releases (1)",
                "Top 10 (0)", "Nollywood (0)", "Kids (0)", "For her (0)", "For him (0)"),
                TestSupport.texts(categories(series), R.id.categoryName));
        assertEquals(Arrays.asList("Blocks", "Harbor", "Tides"), names(series));

        // category() matches on the label's start, so "Drama" finds "Drama (1)".
        TestSupport.category(series, "Drama").performClick();
        assertEquals(Arrays.asList("Harbor"), names(series));
        TestSupport.category(series, "New releases").performClick();
        assertEquals(Arrays.asList("Tides"), names(series));
        // ALL is picked again so the sort is checked over every series, not the last filter.
        TestSupport.category(series, "ALL").performClick();
        series.findViewById(R.id.sortButton).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Item 2 of the sort menu gives descending order: Tides, Harbor, Blocks.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(2));
        assertEquals(Arrays.asList("Tides", "Harbor", "Blocks"), names(series));
        ((EditText) series.findViewById(R.id.channelSearchBox)).setText("har");
        assertEquals(Arrays.asList("Harbor"), names(series));
        ((EditText) series.findViewById(R.id.categorySearchBox)).setText("dra");
        assertEquals(Arrays.asList("Drama (1)"), TestSupport.texts(categories(series), R.id.categoryName));
        ((EditText) series.findViewById(R.id.categorySearchBox)).setText("");

        // The grid search still holds "har", so row 0 is Harbor, and a long press toggles it into
        // favourites.
        TestSupport.row(grid(series), 0).performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, TestSupport.row(grid(series), 0).findViewById(R.id.favoriteIcon).getVisibility());
        assertEquals("FAVORITES (1)", TestSupport.texts(categories(series), R.id.categoryName).get(1));
        // The favourite reaches the stub asynchronously, so the test waits until the stored JSON
        // carries Harbor's stream_url 500.
        TestSupport.waitFor(() -> TestSupport.stored("favorites").contains("\"stream_url\": \"500\""), 10000);

        // The static CSV breaks off this time: the last good copy still names Tides.
        TestSupport.cutShort("/cfg/static_cat_series_update.csv");
        // With the CSV answer cut halfway, three series still appear because the screen falls back
        // to its last good copy.
        SeriesActivity again = openSeries();
        TestSupport.category(again, "FAVORITES").performClick();
        // The favourite made on the first screen is still listed on a new screen.
        assertEquals(Arrays.asList("Harbor"), names(again));
        // A second long press removes the favourite, and the wait below checks that the removal
        // reached the stub.
        TestSupport.row(grid(again), 0).performLongClick();
        TestSupport.waitFor(() -> !TestSupport.stored("favorites").contains("\"stream_url\": \"500\""), 10000);
    }

    /** Taps a series of the grid and starts the details screen it asks for, once loaded. */
    static SeriesDetailsActivity details(SeriesActivity series, String name) {
        // The row is found by name, so the tap hits the right series whatever the current sort.
        TestSupport.row(grid(series), names(series).indexOf(name)).performClick();
        Intent intent = shadowOf(series).getNextStartedActivity();
        SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        Spinner episodes = details.findViewById(R.id.episodeSpinner);
        // The episode spinner gets its adapter only once the episodes have loaded.
        TestSupport.waitFor(() -> episodes.getAdapter() != null, 20000);
        return details;
    }

    @Test
    public void episodePlaysIsFollowedByTheNextAndIsPreselectedNextTime() {
        // A paid account (the stub's paid bouquet holds a series named Paid) downloads episodes.
        TestSupport.markPaid("demo");
        // Harbor is opened from a grid of four because the paid series is listed too.
        SeriesDetailsActivity details = details(openSeries(4), "Harbor");
        assertEquals("Harbor", details.<TextView>findViewById(R.id.seriesTitle).getText().toString());
        assertEquals("Drama", details.<TextView>findViewById(R.id.seriesGenre).getText().toString());
        assertEquals("Life at a small port.", details.<TextView>findViewById(R.id.seriesPlot).getText().toString());
        Spinner seasons = details.findViewById(R.id.seasonSpinner);
        Spinner episodes = details.findViewById(R.id.episodeSpinner);
        // Seasons are in numeric order, so Season 10 comes after Season 2 rather than after Season
        // 1.
        assertEquals(Arrays.asList("Season 1", "Season 2", "Season 10"), Arrays.asList(seasons.getAdapter().getItem(0),
                seasons.getAdapter().getItem(1), seasons.getAdapter().getItem(2)));
        assertEquals(Arrays.asList("E1: Harbor S01E01", "E2: Harbor S01E02", "E3: Harbor S01E03"),
                Arrays.asList(episodes.getAdapter().getItem(0), episodes.getAdapter().getItem(1), episodes.getAdapter().getItem(2)));

        // Position 1 is E2, so the player should show S01E02.
        episodes.setSelection(1);
        details.findViewById(R.id.playButton).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        // The poster URL handed to the player is absolute, on the stub's port.
        assertEquals("http://127.0.0.1:" + TestSupport.PORT + "/images/poster.png", play.getStringExtra("poster_url"));
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, play).setup().get();
        ActivityMoviePlayerBinding ui = MoviePlayerActivityTest.ui(player);
        // The player title joins series, season/episode code and episode title as "Harbor –
        // S01E02: Harbor S01E02".
        assertEquals("Harbor – S01E02: Harbor S01E02", ui.topBarMovieTitle.getText().toString());
        MoviePlayerActivityTest.waitForPlaying(ui);
        ui.btnDownload.performClick();
        // A positive expiry for movie.mp4 shows the download was recorded.
        TestSupport.waitFor(() -> MoviePlayerActivityTest.expiry("movie.mp4") > 0, 30000);
        ui.btnPlayPause.performClick();
        MoviePlayerActivityTest.waitForPlaying(ui);

        // Three forward jumps run the episode to its end, so the player starts the next one,
        // episode 3, with the same plot and poster.
        for (int i = 0; i < 3; i++) ui.btnForward.performClick();
        Intent next = TestSupport.waitForStartedActivity(player, 30000);
        assertEquals("3", next.getStringExtra("episode_num"));
        assertEquals("Harbor S01E03", next.getStringExtra("episode_title"));
        assertEquals("Life at a small port.", next.getStringExtra("movie_plot"));
        assertEquals(play.getStringExtra("poster_url"), next.getStringExtra("poster_url"));
        // The player finishes itself when it hands over to the next episode.
        assertTrue(player.isFinishing());
        // The first download is removed so the expiry check below can only pass through the new
        // player's download.
        DownloadManagerHelper.removeDownload(player, "movie.mp4");
        MoviePlayerActivity nextPlayer = Robolectric.buildActivity(MoviePlayerActivity.class, next).setup().get();
        nextPlayer.findViewById(R.id.btnDownload).performClick();
        TestSupport.waitFor(() -> MoviePlayerActivityTest.expiry("movie.mp4") > 0, 30000);
        // Playback leaves a history entry for series 500, which is Harbor.
        TestSupport.waitFor(() -> TestSupport.stored("history").contains("\"episode_series_id\": \"500\""), 10000);

        SeriesActivity list = openSeries(4);
        // HISTORY now counts one series.
        TestSupport.waitFor(() -> TestSupport.texts(categories(list), R.id.categoryName).contains("HISTORY (1)"), 10000);
        SeriesDetailsActivity again = details(list, "Harbor");
        // Reopening Harbor preselects the episode spinner at position 1.
        assertEquals(1, again.<Spinner>findViewById(R.id.episodeSpinner).getSelectedItemPosition());

        // Leaving the player during the countdown to the next episode drops that episode.
        again.<Spinner>findViewById(R.id.episodeSpinner).setSelection(0);
        again.findViewById(R.id.playButton).performClick();
        ActivityController<MoviePlayerActivity> left = Robolectric.buildActivity(MoviePlayerActivity.class,
                shadowOf(again).getNextStartedActivity()).setup();
        ActivityMoviePlayerBinding leftUi = MoviePlayerActivityTest.ui(left.get());
        MoviePlayerActivityTest.waitForPlaying(leftUi);
        for (int i = 0; i < 3; i++) leftUi.btnForward.performClick();
        // The countdown toast shows that the next episode is pending.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Next episode in 5 s"), 30000);
        // The player is torn down while the countdown runs.
        left.pause().stop().destroy();
        // Advancing the main looper 6 s passes the 5 s countdown, so any pending start would have
        // fired.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // No next episode was started after leaving.
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }
}
