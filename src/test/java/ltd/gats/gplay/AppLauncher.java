/*
 * Boots the app from its manifest launcher entry and follows each started activity until the login
 * screen is reached. It then prints the login labels once translations have replaced the raw keys.
 */
package ltd.gats.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ltd.gats.gplay.databinding.ActivityLoginBinding;

/**
 * The start, not a test of the run (README): starts the stub panel, launches the manifest's
 * launcher activity under Robolectric with the app's log on stdout, follows the activities it
 * starts and stays until the login screen shows its translated labels.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Sends Android Log output to stdout, so the app's own log lines interleave with the
        // [start] lines.
        ShadowLog.stream = System.out;
        TestSupport.startStub();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity answering MAIN/LAUNCHER within the app's package. get(0) throws
        // if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("[start] launcher activity: " + launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        // Each activity is built only after the previous one has started it; every hop may wait up
        // to 60 seconds. The loop stops at the first LoginActivity.
        while (!(activity instanceof LoginActivity)) {
            Intent next = TestSupport.waitForStartedActivity(activity, 60000);
            System.out.println("[start] " + activity.getClass().getSimpleName() + " started " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        Activity login = activity;
        // The title first shows the raw key login_title. Once it differs, the translations have
        // been applied.
        TestSupport.waitFor(() -> !"login_title".equals(((TextView) login.findViewById(R.id.loginTitle)).getText().toString()), 30000);
        // The content frame's first child is the inflated layout root, which the generated binding
        // needs.
        ActivityLoginBinding binding = ActivityLoginBinding.bind(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("[start] login screen shows: title '" + binding.loginTitle.getText() + "', username '"
                + binding.editUsername.getHint() + "', password '" + binding.editPassword.getHint() + "', remember '"
                + binding.checkboxRemember.getText() + "', button '" + binding.btnLogin.getText() + "'");
    }
}
