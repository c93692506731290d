/*
 * Drives the Live TV screen against the stub that setUp starts. openLive logs in through the main
 * menu helper and follows the Live tile's intent into a LiveActivity. It waits until all five
 * channels are listed and a new cloud favourites request has been counted. The tests then read the
 * category labels and channel names to check filtering, search and sort. They also check that a
 * long press toggles a favourite both on screen and in the stub's stored favourites.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.gats.gplay.databinding.ActivityLiveBinding;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** Logs in as demo, presses the Live tile and waits for the panel's categories and channels. */
    static LiveActivity openLive() {
        // The count of sync requests is taken before logging in. The later wait can then tell this
        // open's favourites fetch from those made by earlier opens in the same run.
        String sync = "favorites.php?action=get&username=demo&stream_type=live";
        int syncs = TestSupport.requests(sync);
        MainMenuActivity menu = MainMenuActivityTest.logInAsDemo();
        menu.findViewById(R.id.btnLive).performClick();
        // The intent the menu started already carries the logged-in user's credentials and host,
        // so building LiveActivity from it needs no extras written by hand.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent);
        // The lists the screen shows change on the UI thread only, not on the loading one.
        AtomicBoolean offUi = TestSupport.changedOffUi(controller.get(), "categories", "channels");
        LiveActivity live = controller.setup().get();
        RecyclerView channels = live.findViewById(R.id.channelRecyclerView);
        // Five is the full channel count the ALL category reports below, so the wait ends only
        // once every channel is bound.
        TestSupport.waitFor(() -> channels.getAdapter().getItemCount() == 5, 20000);
        assertFalse(offUi.get());
        // The cloud favourites replace the local ones once they arrive: wait until they have.
        TestSupport.waitFor(() -> TestSupport.requests(sync) > syncs, 20000);
        // After the sync request is seen, the short sleep and the main looper idle let the
        // response's UI updates run. The favourites count the tests read is then the synced one.
        TestSupport.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return live;
    }

    /**
     * Looks the list up again on each call, so the helpers always return the view as it is now.
     */
    private static RecyclerView categories(LiveActivity live) {
        return live.findViewById(R.id.categoryRecyclerView);
    }

    private static RecyclerView channels(LiveActivity live) {
        return live.findViewById(R.id.channelRecyclerView);
    }

    @Test
    public void categoriesFilterSearchAndSortTheChannels() {
        LiveActivity live = openLive();
        ActivityLiveBinding.bind(((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0));
        // Each label carries its channel count: News 2 plus Sports 3 make up the 5 under ALL.
        // Channels come in case-insensitive name order, which is why Foot HD sorts before FR -
        // Info 24.
        assertEquals(Arrays.asList("ALL (5)", "FAVORITES (0)", "News (2)", "Sports (3)"),
                TestSupport.texts(categories(live), R.id.categoryName));
        assertEquals(Arrays.asList("Broken Feed", "Foot HD", "FR - Info 24", "Meteo", "Tennis"),
                TestSupport.texts(channels(live), R.id.channelName));

        // Row 3 is the Sports label above; selecting it narrows the list to its three channels.
        TestSupport.row(categories(live), 3).performClick();
        assertEquals(Arrays.asList("Broken Feed", "Foot HD", "Tennis"), TestSupport.texts(channels(live), R.id.channelName));

        live.findViewById(R.id.sortButton).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The sort item with id 2 gives descending name order, as the Sports channels come out
        // Tennis first.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(2));
        assertEquals(Arrays.asList("Tennis", "Foot HD", "Broken Feed"), TestSupport.texts(channels(live), R.id.channelName));

        ((EditText) live.findViewById(R.id.channelSearchBox)).setText("foot");
        assertEquals(Arrays.asList("Foot HD"), TestSupport.texts(channels(live), R.id.channelName));

        ((EditText) live.findViewById(R.id.categorySearchBox)).setText("NEW");
        assertEquals(Arrays.asList("News (2)"), TestSupport.texts(categories(live), R.id.categoryName));
        ((EditText) live.findViewById(R.id.categorySearchBox)).setText("");
        assertEquals(4, categories(live).getAdapter().getItemCount());
    }

    @Test
    public void longPressTogglesAFavouriteHereAndInTheCloud() throws Exception {
        LiveActivity live = openLive();
        // In the ALL list, row 1 is Foot HD, the second name in the order checked by the first
        // test.
        View foot = TestSupport.row(channels(live), 1);
        foot.performLongClick();
        // Row 1 is read again after the long press, so the icon check sees the view as it is bound
        // now.
        assertEquals(View.VISIBLE, TestSupport.row(channels(live), 1).findViewById(R.id.favoriteIcon).getVisibility());
        assertEquals("FAVORITES (1)", TestSupport.texts(categories(live), R.id.categoryName).get(1));
        // The icon and the FAVORITES count change right after the press, but the cloud save
        // arrives later, so only the stub's store is waited for.
        TestSupport.waitFor(() -> TestSupport.stored("favorites").contains("/live/demo/demo123/21.m3u8"), 10000);

        // A second long press on the same row reverses everything: the icon is gone, the count is
        // back to zero and the stored entry disappears.
        TestSupport.row(channels(live), 1).performLongClick();
        assertEquals(View.GONE, TestSupport.row(channels(live), 1).findViewById(R.id.favoriteIcon).getVisibility());
        assertEquals("FAVORITES (0)", TestSupport.texts(categories(live), R.id.categoryName).get(1));
        TestSupport.waitFor(() -> !TestSupport.stored("favorites").contains("/live/demo/demo123/21.m3u8"), 10000);

        // A favourite kept in the cloud alone shows after the next open's sync.
        post("action=save&username=demo&stream_type=live&stream_title=Meteo&stream_url=http%3A%2F%2F127.0.0.1%3A"
                + TestSupport.PORT + "%2Flive%2Fdemo%2Fdemo123%2F12.m3u8");
        LiveActivity again = openLive();
        // The label is waited for because the merged cloud favourite can reach the list after
        // openLive returns.
        TestSupport.waitFor(() -> TestSupport.texts(categories(again), R.id.categoryName).get(1).equals("FAVORITES (1)"), 10000);
        // Row 1 is the FAVORITES category; its only channel is Meteo, shown with its favourite
        // icon.
        TestSupport.row(categories(again), 1).performClick();
        assertEquals(Arrays.asList("Meteo"), TestSupport.texts(channels(again), R.id.channelName));
        assertEquals(View.VISIBLE, TestSupport.row(channels(again), 0).findViewById(R.id.favoriteIcon).getVisibility());
        // Deleting the cloud entry leaves the stub's favourites as they were before this test.
        post("action=delete&username=demo&stream_type=live&stream_url=http%3A%2F%2F127.0.0.1%3A"
                + TestSupport.PORT + "%2Flive%2Fdemo%2Fdemo123%2F12.m3u8");
    }


    /**
     * Sends the form as a UTF-8 POST body. The response code is read before disconnecting, and any
     * answer other than 200 fails the test.
     */
    private static void post(String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://favorites.example/appData/favorites.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }
}
