/*
 * Exercises the login screen against the stub and a config CSV written with TestSupport.putConfig.
 * startLogin builds the activity and waits until both the config and the translations are loaded.
 * logIn types the credentials, presses the button and returns the intent the screen starts. The
 * main menu, Live and Movies tests reuse these helpers to reach a logged-in state. The tests cover
 * the hand-off to the menu, each refusal toast, remember-me, the first-run guide with its sign-up
 * button, and the language switch.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ltd.gats.gplay.databinding.ActivityLoginBinding;
import ltd.gats.gplay.utils.TranslationManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A header line plus one row: the stub's local host and the default user guest/guest123. setUp
     * writes it before each test, and the unreachable-host test puts it back in its finally block.
     */
    private static final String CONFIG = "host,username,password\nhttp://127.0.0.1:" + TestSupport.PORT + ",guest,guest123\n";

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        TestSupport.resetTranslations();
        TestSupport.putConfig("xtreamcfg.csv", CONFIG);
    }

    /** Starts the login screen and waits for its config and translations. */
    static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait covers two separate loads: the config, read into the private defaultHost field,
        // and the translated title. Tests only start once both have happened.
        TestSupport.waitFor(() -> TestSupport.field(login, "defaultHost") != null
                && "Sign in".equals(((TextView) login.findViewById(R.id.loginTitle)).getText().toString()), 20000);
        return login;
    }

    static Intent logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Login answers asynchronously, so the started activity is waited for rather than read
        // right after the click.
        return TestSupport.waitForStartedActivity(login, 20000);
    }

    /**
     * Matches the latest toast's text exactly. Because logInExpectingToast resets ShadowToast
     * first, a toast left from an earlier attempt cannot end the wait.
     */
    private static void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void activeUserReachesMainMenuWithItsDetails() {
        LoginActivity login = startLogin();
        ActivityLoginBinding.bind(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
        // The menu receives the credentials as typed, the host from the config, and exp_date as
        // the string the stub returned.
        Intent next = logIn(login, "demo", "demo123");
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", next.getStringExtra("username"));
        assertEquals("demo123", next.getStringExtra("password"));
        assertEquals("http://127.0.0.1:" + TestSupport.PORT, next.getStringExtra("host"));
        assertEquals("1924992000", next.getStringExtra("exp_date"));
        // The login screen finishes itself once it has started the menu.
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefused() {
        // Only the username is filled in, and a blank password is enough to be refused with no
        // activity started.
        LoginActivity login = startLogin();
        ((EditText) login.findViewById(R.id.editUsername)).setText("demo");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void inactiveWrongAndUnreachableLoginsGetTheirToasts() throws Exception {
        LoginActivity login = startLogin();
        // The expired account exists at the stub but is not active, which gives a different toast
        // from the wrong password that follows.
        logInExpectingToast(login, "expired", "expired123");
        waitForToast("Account not active");
        logInExpectingToast(login, "demo", "wrong");
        waitForToast("Invalid username or password");

        // Nothing listens where the config now points: the one retry fails too.
        TestSupport.putConfig("xtreamcfg.csv", "host,username,password\nhttp://127.0.0.1:9,guest,guest123\n");
        LoginActivity offline = startLogin();
        // Clearing the log makes the count below cover only this attempt's "Authenticating with"
        // lines. Two of them mean the first try plus its single retry.
        ShadowLog.clear();
        logInExpectingToast(offline, "demo", "demo123");
        waitForToast("Network error");
        long attempts = ShadowLog.getLogsForTag("LoginActivity").stream()
                .filter(l -> l.msg.startsWith("Authenticating with")).count();
        assertEquals(2, attempts);

        // A panel that refuses wrong credentials with an HTTP error and lets the config's default
        // user in: the typed user is refused, not signed in as that default user.
        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/", exchange -> {
            boolean guest = exchange.getRequestURI().getQuery().startsWith("username=guest&password=guest123");
            byte[] body = "{\"user_info\":{\"status\":\"Active\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(guest ? 200 : 401, guest ? body.length : -1);
            if (guest) exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        try {
            TestSupport.putConfig("xtreamcfg.csv", "host,username,password\nhttp://127.0.0.1:" + panel.getAddress().getPort() + ",guest,guest123\n");
            LoginActivity refused = startLogin();
            logInExpectingToast(refused, "demo", "wrong");
            waitForToast("Login failed");
            // The refused login starts nothing, so it did not fall back to the config's guest
            // account that this panel would accept.
            assertEquals(null, shadowOf(refused).getNextStartedActivity());
        } finally {
            // The server stops at once, and CONFIG is written back so later tests see the stub's
            // host again.
            panel.stop(0);
            TestSupport.putConfig("xtreamcfg.csv", CONFIG);
        }
    }

    /**
     * Unlike logIn, this does not wait for a started activity. Resetting ShadowToast first leaves
     * only this attempt's toast for waitForToast to see.
     */
    private static void logInExpectingToast(LoginActivity login, String user, String password) {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void rememberMeRefillsTheFields() {
        LoginActivity login = startLogin();
        ((CheckBox) login.findViewById(R.id.checkboxRemember)).setChecked(true);
        // With the box checked before logging in, a fresh login screen shows the same username,
        // password and checked box.
        logIn(login, "demo", "demo123");
        LoginActivity again = startLogin();
        assertEquals("demo", ((EditText) again.findViewById(R.id.editUsername)).getText().toString());
        assertEquals("demo123", ((EditText) again.findViewById(R.id.editPassword)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkboxRemember)).isChecked());
    }

    @Test
    public void firstRunGuideShowsOnceAndSignUpOpensTheBrowser() {
        LoginActivity login = startLogin();
        // On the first start the guide's first step is the latest dialog. Pressing its positive
        // button and idling the main looper brings up the next step.
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(guide);
        assertEquals("Tap here to create an account", shadowOf(guide).getMessage().toString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tap here to change the language", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the reset, a second startLogin that shows no dialog proves the guide appears only
        // on the first run.
        ShadowAlertDialog.reset();
        startLogin();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The sign-up button starts an ACTION_VIEW intent for the sign-up page instead of an app
        // screen.
        login.findViewById(R.id.btnAddUser).performClick();
        Intent browse = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://iptv-portal.example/player/signup.php", browse.getDataString());
    }

    @Test
    public void languageChoiceReloadsTheTranslations() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.btnLanguage).performClick();
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // The list offers eight languages; item 1 switches to French, shown by the translated
        // button and hint and by TranslationManager reporting "fr".
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        TestSupport.waitFor(() -> "Connexion".equals(((Button) login.findViewById(R.id.btnLogin)).getText().toString()), 20000);
        assertEquals("Mot de passe", ((EditText) login.findViewById(R.id.editPassword)).getHint().toString());
        assertEquals("fr", TranslationManager.getInstance(login).getLanguage());
    }
}
