/*
 * Robolectric tests of the splash screen. Each test starts SplashActivity, waits up to 30 s for it
 * to start LoginActivity, and then checks which media it used. The cases are the remote video
 * named in splashscreen.csv, the bundled video when the CSV has no URL, and the logo when the
 * bundled video cannot be copied.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A header line plus one row naming the stub's /media/splash.mp4.
     */
    private static final String REMOTE_CSV = "splash_video_url\nhttp://127.0.0.1:" + TestSupport.PORT + "/media/splash.mp4\n";

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        // By default the CSV has only its header, so no remote URL is found unless a test replaces
        // it.
        TestSupport.putConfig("splashscreen.csv", "splash_video_url\n");
    }

    @Test
    public void remoteVideoFromTheCsvPlaysThenLoginStarts() throws Exception {
        TestSupport.putConfig("splashscreen.csv", REMOTE_CSV);
        // Old log lines are cleared so earlier tests cannot satisfy the checks below.
        ShadowLog.clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.waitForStartedActivity(splash, 30000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only the messages logged under the SplashActivity tag are compared.
        List<String> log = ShadowLog.getLogsForTag("SplashActivity").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.contains("Remote splash video URL: http://127.0.0.1:" + TestSupport.PORT + "/media/splash.mp4"));
        assertTrue(log.contains("Splash VLC video completed"));
    }

    @Test
    public void bundledVideoPlaysWhenTheCsvHasNoUrl() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.waitForStartedActivity(splash, 30000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the login screen.
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashVlcVideoLayout).getVisibility());
    }

    @Test
    public void logoShowsWhenTheBundledVideoCannotBeCopied() {
        // A directory where the video's cache copy goes makes the copy throw.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "splash_intro.mp4").mkdirs());
        // With the copy failing, the screen must still reach the login screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.waitForStartedActivity(splash, 30000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logoImageView).getVisibility());
        // On failure the video layout is hidden and the logo is shown instead.
        assertEquals(View.GONE, splash.findViewById(R.id.splashVlcVideoLayout).getVisibility());
    }
}
