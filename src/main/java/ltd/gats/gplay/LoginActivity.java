/*
 * Runs the login screen. It restores the saved language and any remembered credentials, loads the
 * server settings on a background thread, and sends the entered credentials to the server for
 * checking before it opens the main menu. onCreate applies the stored language to the
 * TranslationManager singleton, builds the UI and starts loadConfigWithCloudFallback. It also
 * starts a translation download whose callback refreshes the texts and, on a first launch, shows a
 * two-step guide. authenticate builds its request from defaultHost, which the config thread fills
 * from a bundled CSV asset or a remote copy. The SharedPreferences file named by PREFS_NAME holds
 * the language, the remember-me flag, the credentials and the first-run flag.
 */
package ltd.gats.gplay;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ltd.gats.gplay.utils.TranslationManager;
import ltd.gats.gplay.utils.UiUtils;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Flipped by the eye button; true means the password field shows its text plainly.
     */
    private boolean passwordVisible = false;
    /**
     * Written by the config thread and read by the authentication thread; volatile makes the
     * written value visible across these threads.
     */
    private volatile String defaultHost;
    /**
     * Filled together with defaultHost from the second and third CSV columns.
     */
    private String defaultUser;
    private String defaultPass;

    /**
     * Key names inside the PREFS_NAME preferences file; changing one makes values saved under the
     * old key unreadable.
     */
    private static final String PREFS_NAME = "LoginPrefs";
    private static final String PREF_USER = "username";
    private static final String PREF_PASS = "password";
    private static final String PREF_REMEMBER = "remember_me";
    private static final String PREF_LANG = "user_lang";
    private static final String PREF_FIRST_RUN = "first_run";
    private static final String TAG = "LoginActivity";

    private SharedPreferences loginPrefs;
    private List<LanguageItem> languageList;
    private TranslationManager translationManager;
    /**
     * Overwritten in onCreate from PREF_LANG before it is used.
     */
    private String currentLanguageCode = "eng"; // valeur par défaut

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the system bars before the layout is set.
        enableImmersiveMode();
        super.onCreate(savedInstanceState);

        // 1. Charger la préférence de langue avant tout
        loginPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to "eng" when no language has been stored yet.
        currentLanguageCode = loginPrefs.getString(PREF_LANG, "eng");

        // 2. Appliquer la langue au gestionnaire de traductions
        translationManager = TranslationManager.getInstance(this);
        // Set before setContentView and updateUILanguage so that the first texts shown use the
        // saved language.
        translationManager.setLanguage(currentLanguageCode);

        // 3. Afficher l'UI
        setContentView(R.layout.activity_login);
        // On a TV the content root is passed to UiUtils to be made focusable.
        if (UiUtils.isTV(this)) {
            UiUtils.setFocusableForTV(findViewById(android.R.id.content), true);
        }

        // Returns at once; the server settings arrive later on another thread, so defaultHost may
        // still be null while the rest of onCreate runs.
        loadConfigWithCloudFallback();

        EditText usernameEdit = findViewById(R.id.editUsername);
        EditText passwordEdit = findViewById(R.id.editPassword);
        Button loginBtn = findViewById(R.id.btnLogin);
        ImageButton btnToggle = findViewById(R.id.btnTogglePassword);
        CheckBox rememberCheck = findViewById(R.id.checkboxRemember);
        ImageButton btnAddUser = findViewById(R.id.btnAddUser);
        ImageButton btnLanguage = findViewById(R.id.btnLanguage);

        // Traduction initiale de l'UI
        updateUILanguage();

        // Auto-remplissage si "remember me"
        boolean remember = loginPrefs.getBoolean(PREF_REMEMBER, false);
        // Fields are filled only when the remember flag is stored as true; a missing key gives an
        // empty string.
        if (remember) {
            usernameEdit.setText(loginPrefs.getString(PREF_USER, ""));
            passwordEdit.setText(loginPrefs.getString(PREF_PASS, ""));
            rememberCheck.setChecked(true);
        } else {
            rememberCheck.setChecked(false);
        }

        // Affichage du mot de passe
        btnToggle.setOnClickListener(v -> {
            // Each tap flips the state. HideReturnsTransformationMethod shows the text plainly,
            // and PasswordTransformationMethod masks it.
            passwordVisible = !passwordVisible;
            if (passwordVisible) {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            btnToggle.setImageResource(R.drawable.ic_visibility_off_24);
            // Moves the cursor to the end of the text after the transformation is swapped.
            passwordEdit.setSelection(passwordEdit.length());
        });

        // Opens the sign-up page in an external app through ACTION_VIEW.
        btnAddUser.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://iptv-portal.example/player/signup.php"));
            startActivity(intent);
        });

        loginBtn.setOnClickListener(v -> {
            // Removes every space, not just those at the ends. For example, " jo hn " becomes
            // "john".
            String username = usernameEdit.getText().toString().trim().replace(" ", "");
            String password = passwordEdit.getText().toString().trim().replace(" ", "");
            boolean isChecked = rememberCheck.isChecked();
            // The check runs after the spaces are stripped, so input made only of spaces counts as
            // empty and no request is sent.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, t("enter_username_password"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Sauvegarde ou effacement des credentials
            SharedPreferences.Editor editor = loginPrefs.edit();
            // When checked, the flag and both values are saved; when unchecked, the flag is
            // cleared and the stored username and password are removed.
            if (isChecked) {
                editor.putBoolean(PREF_REMEMBER, true)
                    .putString(PREF_USER, username)
                    .putString(PREF_PASS, password)
                    .apply();
            } else {
                editor.putBoolean(PREF_REMEMBER, false)
                    .remove(PREF_USER)
                    .remove(PREF_PASS)
                    .apply();
            }
            // Passing false lets authenticate make one more attempt if the first one fails.
            authenticate(username, password, false);
        });

        // Initialisation du menu langue
        languageList = Arrays.asList(
                new LanguageItem("en", "English", R.drawable.flag_us),
                new LanguageItem("fr", "Français", R.drawable.flag_fr),
                new LanguageItem("es", "Español", R.drawable.flag_es),
                new LanguageItem("pt", "Português", R.drawable.flag_pt),
                new LanguageItem("ln", "Lingala", R.drawable.flag_cd),
                new LanguageItem("kg", "Kikongo", R.drawable.flag_cd),
                new LanguageItem("lu", "Tshiluba", R.drawable.flag_cd),
                new LanguageItem("sw", "Swahili", R.drawable.flag_cd)
        );

        // The popup adapter and its click handler both index into languageList, so the list order
        // decides which code each row selects.
        btnLanguage.setOnClickListener(this::showLanguagePopup);

        // Affichage du guide pour le premier lancement selon la langue choisie par l'utilisateur
        boolean firstRun = loginPrefs.getBoolean(PREF_FIRST_RUN, true);
        
        // Charger les traductions avec callback pour afficher le guide après
        translationManager.downloadAndParse(
            "https://iptv-portal.example/cfg/translate.csv",
            () -> runOnUiThread(() -> {
                // Refreshes the texts once the translations have arrived.
                updateUILanguage();
                // Afficher le guide après le chargement des traductions seulement au premier lancement
                if (firstRun) {
                    // The first-run flag is cleared only here, inside the success callback; if the
                    // download fails, the guide and the language detection below run again on the
                    // next launch.
                    showFirstRunGuide(btnAddUser, btnLanguage);
                    loginPrefs.edit().putBoolean(PREF_FIRST_RUN, false).apply();
                }
            }),
            () -> runOnUiThread(() -> Toast.makeText(this, "Translation load failed", Toast.LENGTH_SHORT).show())
        );

        // Détermination de la langue par défaut si nécessaire
        if (firstRun) {
            // These codes match those in languageList. For example, a device language of "fr" is
            // kept, while "de" falls back to "en".
            Set<String> supported = new HashSet<>(Arrays.asList("en", "fr", "es", "pt", "ln", "kg", "lu", "sw"));
            String deviceLang = Locale.getDefault().getLanguage(); // ex: "fr"
            if (supported.contains(deviceLang)) {
                currentLanguageCode = deviceLang;
            } else {
                currentLanguageCode = "en";
            }
            // Persisting the code lets later launches read it from PREF_LANG at the top of
            // onCreate.
            loginPrefs.edit().putString(PREF_LANG, currentLanguageCode).apply();
            TranslationManager.getInstance(this).setLanguage(currentLanguageCode);
        }
    }

    /**
     * Met à jour les textes de l'UI selon la langue courante
     */
    private void updateUILanguage() {
        // Views are looked up again on each call, and each one is null-checked, so a view missing
        // from the layout is skipped.
        EditText usernameEdit = findViewById(R.id.editUsername);
        EditText passwordEdit = findViewById(R.id.editPassword);
        Button loginBtn = findViewById(R.id.btnLogin);
        CheckBox rememberCheck = findViewById(R.id.checkboxRemember);
        TextView tvTitle = findViewById(R.id.loginTitle);
        if (tvTitle != null) tvTitle.setText(t("login_title"));
        if (usernameEdit != null) usernameEdit.setHint(t("login_username_hint"));
        if (passwordEdit != null) passwordEdit.setHint(t("login_password_hint"));
        if (loginBtn != null) loginBtn.setText(t("login_button"));
        if (rememberCheck != null) rememberCheck.setText(t("login_remember_me"));
    }

    /**
     * Affiche la popup de sélection de langue
     */
    private void showLanguagePopup(View anchor) {
        // A new list and popup are built each time the button is tapped.
        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new LanguageAdapter(this, languageList));
        int width = getResources().getDimensionPixelSize(R.dimen.language_popup_width);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The focusable popup together with setOutsideTouchable lets a tap outside dismiss it. The
        // offsets shift it 60 pixels left and 16 pixels down from the anchor.
        PopupWindow popupWindow = new PopupWindow(listView, width, height, true);
        popupWindow.setElevation(12f);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFEFEFEF));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor, -60, 16);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position maps straight into languageList because the adapter was built from the
            // same list.
            LanguageItem selected = languageList.get(position);
            popupWindow.dismiss();
            setLanguage(selected.code);
            Toast.makeText(this, t("language_changed") + ": " + selected.name, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Applique la nouvelle langue et recharge les traductions
     */
    private void setLanguage(String code) {
        // Saves the code and sets it on the singleton, then downloads the CSV again; the UI is
        // refreshed only when that download succeeds.
        currentLanguageCode = code;
        loginPrefs.edit().putString(PREF_LANG, currentLanguageCode).apply();
        TranslationManager.getInstance(this).setLanguage(currentLanguageCode);
        translationManager.downloadAndParse(
            "https://iptv-portal.example/cfg/translate.csv",
            () -> runOnUiThread(this::updateUILanguage),
            () -> runOnUiThread(() -> Toast.makeText(this, t("translation_load_failed"), Toast.LENGTH_SHORT).show())
        );
    }

    /**
     * Affiche le guide du premier lancement en mettant les boutons en évidence
     */
    private void showFirstRunGuide(ImageButton btnAddUser, ImageButton btnLanguage) {
        // The dialogs are chained: the second one is built and shown only from the first one's OK
        // handler. Each dialog highlights its button when shown and resets that button's
        // background to transparent on OK. Neither can be cancelled, so the user must confirm
        // both.
        TranslationManager tm = TranslationManager.getInstance(this);
        AlertDialog dialog1 = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(tm.t("login_hint_add_user"))
                .setCancelable(false)
                .setPositiveButton(tm.t("ok"), (dialog, which) -> {
                    btnAddUser.setBackgroundResource(android.R.color.transparent);
                    AlertDialog dialog2 = new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(tm.t("login_hint_language"))
                            .setCancelable(false)
                            .setPositiveButton(tm.t("ok"), (d, w) -> {
                                btnLanguage.setBackgroundResource(android.R.color.transparent);
                            })
                            .create();
                    dialog2.setOnShowListener(d2 ->
                            btnLanguage.setBackgroundColor(0xFF1976D2));
                    dialog2.show();
                })
                .create();

        dialog1.setOnShowListener(d1 ->
                btnAddUser.setBackgroundColor(0xFF42E335)
        );

        dialog1.show();
    }

    // Raccourci de traduction via le singleton
    private String t(String key) {
        // Fetches the singleton on every call rather than using the translationManager field.
        return TranslationManager.getInstance(this).t(key);
    }

    private void enableImmersiveMode() {
        // Lets content draw behind the system bars; hidden bars come back briefly when the user
        // swipes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void loadConfigWithCloudFallback() {
        // The whole load runs on a new thread because Android does not allow network access on the
        // main thread.
        new Thread(() -> {
            String remoteLine = null;
            String[] localConfig = null, remoteConfig = null;

            // Lire la config locale
            try {
                // Skips the header and splits the first data row on commas. If the asset has only
                // a header, readLine returns null and split throws; the catch then leaves
                // localConfig null.
                BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("xtreamcfg.csv")));
                br.readLine(); // skip header
                localConfig = br.readLine().split(",");
                br.close();
                Log.d(TAG, "Local config found (" + localConfig.length + " fields)");
            } catch (Exception e) {
                Log.w(TAG, "Local xtreamcfg.csv not found or error: " + e.getMessage());
            }

            // Lire la config distante
            try {
                // Connect and read timeouts are four seconds each.
                HttpURLConnection conn = (HttpURLConnection) new URL("https://iptv-portal.example/cfg/xtreamcfg.csv").openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                int code = conn.getResponseCode();
                // Only HTTP 200 is accepted; any other code leaves remoteConfig null.
                if (code == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    br.readLine(); // skip header
                    remoteLine = br.readLine();
                    if (remoteLine != null) {
                        remoteConfig = remoteLine.split(",");
                        Log.d(TAG, "Remote config found (" + remoteConfig.length + " fields)");
                    }
                    br.close();
                } else {
                    Log.w(TAG, "Remote config request failed: HTTP " + code);
                }
            } catch (Exception e) {
                Log.w(TAG, "Remote config not available: " + e.getMessage());
            }

            // Logique de choix de la config
            if (remoteConfig != null && remoteConfig.length >= 3) {
                // Cas 2 : remote OK
                if (localConfig != null && localConfig.length >= 3) {
                    // local OK aussi, comparer
                    if (localConfig[0].trim().equals(remoteConfig[0].trim()) &&
                        localConfig[1].trim().equals(remoteConfig[1].trim()) &&
                        localConfig[2].trim().equals(remoteConfig[2].trim())) {
                        // Cas 1 : tout identique
                        defaultHost = localConfig[0].trim().replace(" ", "");
                        // Reached only when both rows have at least three fields and the first
                        // three match after trimming. For example, a local row "h, u, p" matches a
                        // remote row "h,u,p". The local values are used here; they equal the
                        // remote ones.
                        defaultUser = localConfig[1].trim().replace(" ", "");
                        defaultPass = localConfig[2].trim().replace(" ", "");
                        Log.i(TAG, "Using LOCAL config (identical to remote)");
                    } else {
                        // Cas 2 : remote prioritaire
                        defaultHost = remoteConfig[0].trim().replace(" ", "");
                        // The remote row wins if any of the first three fields differs; fields
                        // past the third are ignored in both rows.
                        defaultUser = remoteConfig[1].trim().replace(" ", "");
                        defaultPass = remoteConfig[2].trim().replace(" ", "");
                        Log.i(TAG, "Using REMOTE config (local differs from remote)");
                    }
                } else {
                    // Cas 2 (bis) : remote OK, local absent
                    defaultHost = remoteConfig[0].trim().replace(" ", "");
                    // Reached when the remote row is valid but the local row is missing or has
                    // fewer than three fields.
                    defaultUser = remoteConfig[1].trim().replace(" ", "");
                    defaultPass = remoteConfig[2].trim().replace(" ", "");
                    Log.i(TAG, "Using REMOTE config (no valid local config found)");
                }
            } else if (localConfig != null && localConfig.length >= 3) {
                // Cas 3 : remote KO, local OK
                defaultHost = localConfig[0].trim().replace(" ", "");
                // Reached when the remote request failed, returned no row, or returned fewer than
                // three fields.
                defaultUser = localConfig[1].trim().replace(" ", "");
                defaultPass = localConfig[2].trim().replace(" ", "");
                Log.i(TAG, "Using LOCAL config (no valid remote config found)");
            } else {
                // Cas 4 : aucune config valide
                runOnUiThread(() -> {
                    // With no usable config, the activity is closed on the UI thread; the return
                    // skips the log line below.
                    Toast.makeText(this, t("login_no_config"), Toast.LENGTH_LONG).show();
                    finish();
                });
                return;
            }
            // Logs the host and user but not the password.
            Log.d(TAG, "Config in use: host=" + defaultHost + ", user=" + defaultUser);
        }).start();
    }

    // retry=true : second essai déjà fait avec les mêmes identifiants, pas de nouvel essai
    private void authenticate(String username, String password, boolean retry) {
        // Applies the same space stripping as the click handler; null input becomes an empty
        // string.
        username = (username == null) ? "" : username.trim().replace(" ", "");
        password = (password == null) ? "" : password.trim().replace(" ", "");

        // These copies exist because the lambda below can only capture effectively final
        // variables.
        String finalUsername = username;
        String finalPassword = password;
        new Thread(() -> {
            try {
                // Both values are URL-encoded as UTF-8 so that characters such as & or + do not
                // break the query; for example, "a&b" is sent as "a%26b". defaultHost is prepended
                // unchanged.
                String loginUrl = defaultHost + "/player_api.php?username=" + URLEncoder.encode(finalUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(finalPassword, "UTF-8");
                Log.d(TAG, "Authenticating with: " + defaultHost + " as " + finalUsername);
                HttpURLConnection conn = (HttpURLConnection) new URL(loginUrl).openConnection();
                conn.setRequestMethod("GET");
                // Timeouts are seven seconds each, longer than those used for the config download.
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    String response = sb.toString();
                    Log.d(TAG, "Login response received (" + response.length() + " chars)");

                    // JSON parsing et vérifications
                    try {
                        // Expects a top-level object holding "user_info" with a "status" string. A
                        // missing key or invalid JSON throws, which the catch below reports as
                        // invalid. exp_date is optional and defaults to an empty string.
                        JSONObject obj = new JSONObject(response).getJSONObject("user_info");
                        String status = obj.getString("status");
                        String expDate = obj.optString("exp_date", "");

                        // The status comparison ignores case; any other status only shows the
                        // inactive message.
                        if (status.equalsIgnoreCase("Active")) {
                            runOnUiThread(() -> {
                                // Passes the credentials, host and expiry to the main menu, then
                                // finishes so that Back does not return to this screen.
                                Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
                                intent.putExtra("username", finalUsername);
                                intent.putExtra("password", finalPassword);
                                intent.putExtra("host", defaultHost);
                                intent.putExtra("exp_date", expDate);
                                startActivity(intent);
                                finish();
                            });
                        } else {
                            runOnUiThread(() -> Toast.makeText(LoginActivity.this, t("login_failed_inactive"), Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse login response", ex);
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, t("login_failed_invalid"), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Si erreur, retente une seule fois avec les identifiants saisis, jamais avec ceux par défaut
                    if (!retry) {
                        // A non-200 response on the first attempt starts one more attempt on a new
                        // thread with the same values; a second failure shows a message. Each
                        // click therefore sends at most two requests.
                        Log.w(TAG, "Login failed with provided credentials, retrying once...");
                        authenticate(finalUsername, finalPassword, true);
                    } else {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, t("login_failed"), Toast.LENGTH_SHORT).show());
                    }
                }
            } catch (Exception e) {
                // Exceptions such as network errors or timeouts follow the same single-retry rule,
                // with a different message after the second failure.
                Log.e(TAG, "Authentication error", e);
                if (!retry) {
                    authenticate(finalUsername, finalPassword, true);
                } else {
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this, t("login_network_error"), Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }
}
