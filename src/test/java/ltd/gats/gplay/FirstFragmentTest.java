/*
 * Hosts content_serie_player in a bare FragmentActivity and clicks between FirstFragment and
 * SecondFragment, checking the NavController's current destination after each step. A second test
 * checks that the notifications screen inflates a layout its generated binding accepts.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ltd.gats.gplay.databinding.ActivityNotificationsBinding;

@RunWith(RobolectricTestRunner.class)
public class FirstFragmentTest {
    @Test
    public void buttonNavigatesToTheSecondFragmentAndBack() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // content_serie_player holds the NavHostFragment, so setting it as content creates the
        // graph's start destination.
        host.setContentView(R.layout.content_serie_player);
        // Idling lets pending fragment transactions run before the controller is read.
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_serie_player);
        assertEquals(R.id.FirstFragment, nav.getNavController().getCurrentDestination().getId());

        host.findViewById(R.id.button_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.SecondFragment, nav.getNavController().getCurrentDestination().getId());
        assertNotNull(host.findViewById(R.id.textview_second));

        host.findViewById(R.id.button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FirstFragment, nav.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void notificationsScreenOpensItsLayout() {
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // bind throws if a required view is missing; that is the whole check.
        ActivityNotificationsBinding.bind(((ViewGroup) notifications.findViewById(android.R.id.content)).getChildAt(0));
    }
}
