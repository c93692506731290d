package ltd.gats.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ltd.gats.gplay.utils.TranslationManager;

/**
 * Helpers shared by the tests and the start: the stub panel from stubs/panel, the redirect of the
 * maker's https://*.example hosts to it, and waiting on the app's threads while the main looper's
 * clock runs.
 */
public final class TestSupport {
    /** The port of the panel named in assets/xtreamcfg.csv. */
    public static final int PORT = 8765;
    private static Process stub;
    private static File store;

    private TestSupport() {}

    /**
     * Starts the stub once per JVM, with a fresh store, and sends https://*.example to it. Each
     * later call clears the paid mark and the cut answers, so no user is paid and no answer is
     * broken unless its test says so.
     */
    public static synchronized File startStub() throws IOException {
        if (System.getProperty("gplay.stub.store") != null) {
            markPaid();
            cutShort();
            return store();
        }
        // Android's runtime always sets http.agent, and the app sends it; the JVM leaves it unset.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        store = Files.createTempDirectory("gplay-stub").toFile();
        stub = new ProcessBuilder("python3", "stubs/panel/server.py", "--port", String.valueOf(PORT),
                "--store", store.getPath())
                .redirectErrorStream(true).redirectOutput(new File(store, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        waitForPort();
        redirectExampleHosts();
        System.setProperty("gplay.stub.store", store.getPath());
        return store;
    }

    public static File store() {
        return new File(System.getProperty("gplay.stub.store"));
    }

    private static void redirectExampleHosts() throws IOException {
        URL base = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (u.getHost().endsWith(".example")) {
                    return new URL("http", "127.0.0.1", PORT, u.getFile()).openConnection();
                }
                return new URL(base, u.toExternalForm()).openConnection();
            }
        });
    }

    private static void waitForPort() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new AssertionError("stub port " + PORT + " did not open");
    }

    /** Sends a config file to the stub, which answers it under /cfg/NAME from then on. */
    public static void putConfig(String name, String content) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/cfg/" + name).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        conn.disconnect();
    }

    /** Lets the stub serve its paid bouquet to these users, and to no other, from now on. */
    public static void markPaid(String... usernames) {
        storeList("paid", usernames);
    }

    /** Has the stub break off its answer for each of these paths halfway, from now on. */
    public static void cutShort(String... paths) {
        storeList("cut", paths);
    }

    private static void storeList(String kind, String... values) {
        try {
            Files.write(new File(store(), kind + ".json").toPath(),
                    new org.json.JSONArray(java.util.Arrays.asList(values)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Gives a screen, before it is created, lists under these field names that note any change
     * made to them off the main thread; returns that note.
     */
    public static AtomicBoolean changedOffUi(Activity screen, String... fields) {
        AtomicBoolean off = new AtomicBoolean();
        for (String name : fields) {
            try {
                Field f = screen.getClass().getDeclaredField(name);
                f.setAccessible(true);
                f.set(screen, new java.util.ArrayList<Object>() {
                    private void note() {
                        if (Looper.myLooper() != Looper.getMainLooper()) off.set(true);
                    }
                    @Override public boolean add(Object o) { note(); return super.add(o); }
                    @Override public boolean addAll(java.util.Collection<?> c) { note(); return super.addAll(c); }
                    @Override public void clear() { note(); super.clear(); }
                });
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return off;
    }

    /** What the stub keeps of one kind (favorites, history, events, reports), as JSON text. */
    public static String stored(String kind) {
        File file = new File(store(), kind + ".json");
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many requests the stub has logged with the given text in their line. */
    public static int requests(String text) {
        int count = 0;
        try {
            for (String line : Files.readAllLines(new File(store(), "server.log").toPath())) if (line.contains(text)) count++;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count;
    }

    /** Drops the translation singleton, which would otherwise outlive the test's application. */
    public static void resetTranslations() throws Exception {
        resetInstance(TranslationManager.class);
    }

    /** Drops a class's static singleton, so the next getInstance builds a new one. */
    public static void resetInstance(Class<?> owner) throws Exception {
        Field instance = owner.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A private field of the app's, read where no view shows it. */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The item view at a position of a list, laid out in a large enough frame. */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        return holder.itemView;
    }

    /** The row of a screen's category list whose label starts with the given text. */
    public static View category(Activity screen, String label) {
        RecyclerView list = screen.findViewById(R.id.categoryRecyclerView);
        java.util.List<String> labels = texts(list, R.id.categoryName);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith(label)) return row(list, i);
        }
        throw new AssertionError("no category " + label + " in " + labels);
    }

    /** The texts of a list's rows, read from one TextView id of each row. */
    public static java.util.List<String> texts(RecyclerView list, int textId) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((android.widget.TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The drawable resource an ImageView was last given. */
    public static int imageRes(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper in 50 ms steps of its clock until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper in its 50 ms steps for this long, while the app's threads go on. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    public static Intent waitForStartedActivity(Activity activity, long timeoutMs) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return started[0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
