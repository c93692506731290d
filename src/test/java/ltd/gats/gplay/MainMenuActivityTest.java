/*
 * Checks the main menu reached through a real demo login. logInAsDemo chains the login helpers and
 * builds the menu from the intent login started; the Live test reuses it. One test reads the user
 * line, tile labels and clock, then presses every tile and checks the started activity and the
 * credentials passed on. The other waits for the login event and the heartbeat to appear in the
 * stub's stored events.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import ltd.gats.gplay.databinding.ActivityMainMenuBinding;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
    }

    /** Logs in as demo through the login screen and opens the main menu it starts. */
    static MainMenuActivity logInAsDemo() {
        Intent menu = LoginActivityTest.logIn(LoginActivityTest.startLogin(), "demo", "demo123");
        // Building the menu from login's own intent gives it exactly the extras login produced.
        return Robolectric.buildActivity(MainMenuActivity.class, menu).setup().get();
    }

    @Test
    public void menuShowsTheUserAndOpensEachSection() {
        MainMenuActivity menu = logInAsDemo();
        ActivityMainMenuBinding binding = ActivityMainMenuBinding.bind(((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Logged in as: demo\nExpires: Jan 01, 2031", binding.userInfo.getText().toString());
        assertEquals("Live TV", binding.textLive.getText().toString());
        assertEquals("Movies", binding.textMovies.getText().toString());
        assertEquals("Series", binding.textSeries.getText().toString());
        // Only non-empty is checked, since the clock text depends on when the test runs.
        assertTrue(binding.tvDateTime.getText().length() > 0);

        binding.btnLive.performClick();
        // assertSection also checks that each section receives demo's credentials and the stub
        // host.
        assertSection(shadowOf(menu).getNextStartedActivity(), LiveActivity.class);
        binding.btnMovies.performClick();
        assertSection(shadowOf(menu).getNextStartedActivity(), MoviesActivity.class);
        binding.btnSeries.performClick();
        assertSection(shadowOf(menu).getNextStartedActivity(), SeriesActivity.class);
        binding.btnDownloads.performClick();
        // Downloads is checked by class only, without the credential extras the three sections
        // get.
        assertEquals(DownloadsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        binding.btnNotificationBell.performClick();
        assertEquals("Not available in your country", ShadowToast.getTextOfLatestToast());
    }

    private static void assertSection(Intent intent, Class<?> activity) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals("demo", intent.getStringExtra("username"));
        assertEquals("demo123", intent.getStringExtra("password"));
        assertEquals("http://127.0.0.1:" + TestSupport.PORT, intent.getStringExtra("host"));
    }

    @Test
    public void loginEventAndHeartbeatReachTheStub() {
        logInAsDemo();
        TestSupport.waitFor(() -> {
            // The stored events are matched as text, including the space after each colon, so
            // these checks depend on the layout the stub writes.
            String events = TestSupport.stored("events");
            return events.contains("\"path\": \"track_user_event.php\"") && events.contains("\"event_type\": \"login\"")
                    && events.contains("\"path\": \"user-heartbeat.php\"") && events.contains("\"username\": \"demo\"");
        }, 20000);
    }
}
