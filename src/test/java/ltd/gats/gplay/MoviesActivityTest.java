/*
 * Opens the Movies screen through login and the main menu, then checks categories, search, sort,
 * the adults password, the paid lock, icon loading on recycled rows and favourites. openMovies
 * waits until the stub's four movies and thirteen category rows are shown, and checks that both
 * lists changed only on the UI thread. Its helpers categories, movies and names are shared with
 * MoviePlayerActivityTest, which taps rows by name. answerPassword fills the first EditText found
 * in the latest dialog and presses its positive button.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.gats.gplay.databinding.ActivityMoviesBinding;

@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** Logs in, presses the Movies tile and waits for the panel's movies. */
    static MoviesActivity openMovies(String user, String password) {
        Intent menuIntent = LoginActivityTest.logIn(LoginActivityTest.startLogin(), user, password);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.btnMovies).performClick();
        // The intent the menu started carries the login's credentials into MoviesActivity.
        ActivityController<MoviesActivity> controller = Robolectric.buildActivity(MoviesActivity.class, shadowOf(menu).getNextStartedActivity());
        // The lists the screen shows change on the UI thread only, not on the loading ones.
        AtomicBoolean offUi = TestSupport.changedOffUi(controller.get(), "categories", "movies");
        MoviesActivity movies = controller.setup().get();
        // Thirteen category rows are those listed in the first test: the ALL, FAVORITES and
        // HISTORY rows, nine panel categories and the locked Adults row.
        TestSupport.waitFor(() -> movies(movies).getAdapter().getItemCount() == 4
                && categories(movies).getAdapter().getItemCount() == 13, 30000);
        assertFalse(offUi.get());
        return movies;
    }

    static RecyclerView categories(MoviesActivity movies) {
        return movies.findViewById(R.id.categoryRecyclerView);
    }

    static RecyclerView movies(MoviesActivity movies) {
        return movies.findViewById(R.id.channelRecyclerView);
    }

    static List<String> names(MoviesActivity movies) {
        return TestSupport.texts(movies(movies), R.id.movieName);
    }

    @Test
    public void categoriesSearchesSortAndTheAdultsPassword() {
        MoviesActivity movies = openMovies("demo", "demo123");
        ActivityMoviesBinding.bind(((ViewGroup) movies.findViewById(android.R.id.content)).getChildAt(0));
        // Categories keep this fixed order rather than name order, and Adults shows no count while
        // it is locked.
        assertEquals(Arrays.asList("ALL (4)", "FAVORITES (0)", "HISTORY (0)", "New releases (2)", "Top 10 (1)",
                "Nollywood (0)", "Kids (1)", "For her (0)", "For him (0)", "Action (2)", "Comedy (2)", "Premium (0)", "Adults"),
                TestSupport.texts(categories(movies), R.id.categoryName));
        assertEquals(Arrays.asList("Big Chase", "Laugh Track", "Lost Reel", "Night Run"), names(movies));

        // TestSupport.category finds a category row by its label; the search then narrows only
        // that category's movies.
        TestSupport.category(movies, "New releases").performClick();
        assertEquals(Arrays.asList("Big Chase", "Laugh Track"), names(movies));
        ((EditText) movies.findViewById(R.id.channelSearchBox)).setText("laugh");
        assertEquals(Arrays.asList("Laugh Track"), names(movies));
        ((EditText) movies.findViewById(R.id.channelSearchBox)).setText("");
        TestSupport.category(movies, "Action").performClick();
        assertEquals(Arrays.asList("Big Chase", "Night Run"), names(movies));
        ((EditText) movies.findViewById(R.id.channelSearchBox)).setText("night");
        assertEquals(Arrays.asList("Night Run"), names(movies));
        ((EditText) movies.findViewById(R.id.channelSearchBox)).setText("");
        movies.findViewById(R.id.sortButton).performClick();
        android.widget.PopupMenu sort = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Sort item 2 gives descending names within Action.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(2));
        assertEquals(Arrays.asList("Night Run", "Big Chase"), names(movies));

        TestSupport.category(movies, "Adults").performClick();
        answerPassword("wrong");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // After the refused password the list holds four rows, not Adults content.
        assertEquals(4, movies(movies).getAdapter().getItemCount());
        TestSupport.category(movies, "Adults").performClick();
        answerPassword("1234567890");
        assertEquals("Adults category unlocked", ShadowToast.getTextOfLatestToast());
        // Once unlocked, the label carries its count, so the row is looked up as "Adults (1)".
        TestSupport.category(movies, "Adults (1)").performClick();
        assertEquals(Arrays.asList("Grown Up"), names(movies));

        ((EditText) movies.findViewById(R.id.categorySearchBox)).setText("com");
        assertEquals(Arrays.asList("Comedy (2)"), TestSupport.texts(categories(movies), R.id.categoryName));
    }

    private static void answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before the caller reads
        // the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the views depth first and returns the first EditText met, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowRecycledForAMovieWithoutIconDropsTheLoadItWasWaitingFor() {
        MoviesActivity movies = openMovies("demo", "demo123");
        // filteredMovies is read by reflection and the first movie's icon URL is changed in place.
        // The same holder is then bound twice, first with a poster URL and then with an empty one.
        // After three seconds the default icon must still show, so the poster load started by the
        // first bind was not applied to the row.
        MovieModel first = ((List<MovieModel>) TestSupport.field(movies, "filteredMovies")).get(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = movies(movies).getAdapter();
        RecyclerView.ViewHolder holder = movies(movies).findViewHolderForAdapterPosition(0);
        first.iconUrl = "http://127.0.0.1:" + TestSupport.PORT + "/images/poster.png?recycled";
        adapter.onBindViewHolder(holder, 0);
        first.iconUrl = "";
        adapter.onBindViewHolder(holder, 0);
        TestSupport.runFor(3000);
        assertEquals(R.drawable.default_movie_icon, TestSupport.imageRes(holder.itemView.findViewById(R.id.movieIcon)));
    }

    @Test
    public void paidItemsAreLockedForAFreeAccount() {
        MoviesActivity movies = openMovies("free", "free123");
        // Top 10 holds only Night Run. For the free account it shows the lock, and tapping it
        // gives a toast and starts no player.
        TestSupport.category(movies, "Top 10").performClick();
        View nightRun = TestSupport.row(movies(movies), 0);
        assertEquals(View.VISIBLE, nightRun.findViewById(R.id.lockIcon).getVisibility());
        nightRun.performClick();
        assertEquals("Paid content. Access denied.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(movies).getNextStartedActivity());

        TestSupport.markPaid("demo");
        // After markPaid, demo sees the same row without the lock.
        MoviesActivity paid = openMovies("demo", "demo123");
        TestSupport.category(paid, "Top 10").performClick();
        assertEquals(View.GONE, TestSupport.row(movies(paid), 0).findViewById(R.id.lockIcon).getVisibility());
    }

    @Test
    public void longPressFavouriteReachesTheCloudAndSyncsBack() {
        MoviesActivity movies = openMovies("demo", "demo123");
        // Row 0 in ALL is Big Chase, the first name. A long press shows the toast and raises the
        // FAVORITES count at once, while the cloud copy is waited for.
        TestSupport.row(movies(movies), 0).performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.texts(categories(movies), R.id.categoryName).contains("FAVORITES (1)"));
        TestSupport.waitFor(() -> TestSupport.stored("favorites").contains("/movie/demo/demo123/101.mp4"), 10000);

        MoviesActivity again = openMovies("demo", "demo123");
        // A fresh open takes its favourites from the cloud sync, so the count is waited for rather
        // than asserted.
        TestSupport.waitFor(() -> TestSupport.texts(categories(again), R.id.categoryName).contains("FAVORITES (1)"), 10000);
        TestSupport.category(again, "FAVORITES").performClick();
        assertEquals(Arrays.asList("Big Chase"), names(again));
        // A long press on the favourite removes it, and the stub's store loses the entry.
        TestSupport.row(movies(again), 0).performLongClick();
        TestSupport.waitFor(() -> !TestSupport.stored("favorites").contains("/movie/demo/demo123/101.mp4"), 10000);
    }

}
