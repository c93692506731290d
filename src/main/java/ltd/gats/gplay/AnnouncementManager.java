/*
 * A process-wide singleton that downloads a list of announcements from a remote text config,
 * shuffles them into a rotation queue, and fires them one at a time through a listener on the main
 * looper. start() launches a background fetch; the parsed list is swapped in, then the queue is
 * built and the first play is scheduled back on the main thread. Each play polls the queue,
 * dispatches by type, and posts the next play after the played item's interval, rebuilding the
 * queue whenever it drains. pause(), stop() and resetAnnouncementTimer() each remove every
 * callback posted to the shared handler, so they also cancel any pending play; isRunning and
 * isPaused are checked on every scheduling path.
 */
package ltd.gats.gplay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class AnnouncementManager {
    public interface AnnouncementListener {
        void onTextAnnouncement(String text);
        void onVideoAnnouncement(String url);
        void onVideoBannerAnnouncement(String url);
    }

    public static class Announcement {
        public String type;     // "video", "video_banner", or "text"
        public String value;    // url or text
        /**
         * Delay in ms that follows this entry; any value of zero or below is replaced by the
         * default wherever it is used.
         */
        public int intervalMs;
        public Announcement(String type, String value, int intervalMs) {
            this.type = type;
            this.value = value;
            this.intervalMs = intervalMs;
        }
    }

    private static final String TAG = "AnnouncementManager";
    private static final String ANNOUNCEMENTS_URL = "https://media-portal.example/cfg/announcements_cfg.csv";
    private static final int DEFAULT_INTERVAL = 10 * 60 * 1000; // 10 minutes

    private static AnnouncementManager instance;
    /**
     * Replaced whole by the fetch thread and read on the main looper; volatile makes the new list
     * visible there without locking.
     */
    private volatile List<Announcement> announcements = new ArrayList<>();
    /**
     * Bound to the main looper, so every play, the queue build and listener calls run on the UI
     * thread, where the queue and flags are read.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AnnouncementListener currentListener = null;
    private boolean isRunning = false;
    private Runnable scheduledAnnouncement = null;
    private Announcement lastPlayed = null;
    private boolean isPaused = false;

    private Queue<Announcement> rotationQueue = new ArrayDeque<>();
    /**
     * Counts queue rebuilds; its parity decides whether a rebuild is reversed.
     */
    private int queueFlip = 0;
    private Random rand = new Random();

    /**
     * Creates the instance on first call; later calls return that same object.
     */
    public static AnnouncementManager getInstance() {
        if (instance == null) instance = new AnnouncementManager();
        return instance;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void pause() {
        if (!isPaused) {
            isPaused = true;
            // This also drops a first-schedule post still queued by the fetch, which is why
            // resume() must schedule again itself.
            handler.removeCallbacksAndMessages(null); // Suppress all scheduled messages
            Log.d(TAG, "AnnouncementManager paused: timers stopped and all announcements suppressed.");
        }
    }

    public void resume() {
        if (isPaused) {
            isPaused = false;
            Log.d(TAG, "AnnouncementManager resumed: timers restarted.");
            // Restarts only if start() was called; the wait begins anew from the queue head's
            // interval.
            if (isRunning) resetAnnouncementTimer();
        }
    }

    public void setListener(AnnouncementListener listener) {
        this.currentListener = listener;
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            // The list is fetched once per start; stop() keeps the old list, so a later start()
            // fetches again.
            fetchAndSchedule();
        }
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacksAndMessages(null); // Remove ALL posted callbacks/messages
        // The listener is cleared here, so callers must call setListener again after a restart to
        // receive announcements.
        currentListener = null;
        Log.d(TAG, "Stopped and cleared all announcements and handlers.");
    }

    /**
     * Cancels the pending play and waits the interval of the item at the head of the queue, the
     * one that will play next. playNextAnnouncement instead waits the interval of the item it just
     * played.
     */
    public void resetAnnouncementTimer() {
        Log.d(TAG, "Announcement timer reset requested.");
        handler.removeCallbacksAndMessages(null);
        if (!isRunning || announcements.isEmpty() || isPaused) {
            Log.d(TAG, "Not running, no announcements, or paused. Not resetting timer.");
            return;
        }
        if (rotationQueue.isEmpty()) buildRotationQueue();
        Announcement next = rotationQueue.peek();
        int interval = next != null && next.intervalMs > 0 ? next.intervalMs : DEFAULT_INTERVAL;
        Log.d(TAG, "Scheduling next announcement after reset. Interval: " + interval + "ms (type=" + (next != null ? next.type : "null") + ")");
        scheduledAnnouncement = this::playNextAnnouncement;
        handler.postDelayed(scheduledAnnouncement, interval);
        if (next != null)
            Log.d(TAG, "Next announcement after reset will be: type=" + next.type + ", value=" + next.value + ", interval=" + interval + "ms");
    }

    /**
     * Network read runs off the main thread. The queue build and the first schedule are posted
     * back to the main looper.
     */
    private void fetchAndSchedule() {
        new Thread(() -> {
            try {
                URL url = new URL(ANNOUNCEMENTS_URL);
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                List<Announcement> newList = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Lines look like type:value;interval. Splitting on the first ';' and then the
                    // first ':' lets the value hold more ':' characters, but no ';'. For example,
                    // "text:Hello;30s" gives type text, value Hello and 30000 ms. A line with no
                    // interval gets the default.
                    String[] parts = line.split(";", 2);
                    String[] typeval = parts[0].split(":", 2);
                    // Lines with no ':' before any ';' are skipped.
                    if (typeval.length != 2) continue;
                    String type = typeval[0].trim();
                    String value = typeval[1].trim();
                    int interval = (parts.length == 2 && parts[1].trim().length() > 0)
                        ? parseInterval(parts[1].trim())
                        : DEFAULT_INTERVAL;
                    newList.add(new Announcement(type, value, interval));
                }
                br.close();
                // The whole list is swapped at once, so a reader sees either the old list or the
                // new one, never a half-built list.
                announcements = newList;
                Log.d(TAG, "Fetched " + announcements.size() + " announcement(s).");
                // The queue is touched only on the main looper, so it is built there rather than
                // on this worker thread.
                handler.post(() -> {
                    // --- BUILD ROTATION QUEUE --- on the main looper, where the queue is read
                    buildRotationQueue();
                    // When paused, the queue is built but nothing is scheduled; resume() schedules
                    // later.
                    if (!isPaused) {
                        Announcement next = rotationQueue.peek();
                        int interval = next != null && next.intervalMs > 0 ? next.intervalMs : DEFAULT_INTERVAL;
                        Log.d(TAG, "First announcement interval will be: " + interval + "ms");
                        scheduleNextAnnouncement(interval);
                    } else {
                        Log.d(TAG, "Not scheduling first announcement: AnnouncementManager is paused.");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error fetching announcements: " + e);
                // No refetch happens here. After the default delay it only schedules plays from
                // the list already held, and scheduleNextAnnouncement returns without scheduling
                // if that list is empty.
                handler.postDelayed(() -> {
                    if (!isPaused) scheduleNextAnnouncement(DEFAULT_INTERVAL);
                }, DEFAULT_INTERVAL);
            }
        }).start();
    }

    /**
     * The suffix m means minutes, s means seconds, and a bare number also means seconds. For
     * example, "5m" gives 300000, "45s" gives 45000 and "90" gives 90000. Any text that does not
     * parse gives the default.
     */
    private int parseInterval(String s) {
        try {
            if (s.endsWith("m"))
                return Integer.parseInt(s.replace("m", "")) * 60 * 1000;
            else if (s.endsWith("s"))
                return Integer.parseInt(s.replace("s", "")) * 1000;
            else
                return Integer.parseInt(s) * 1000;
        } catch (Exception e) {
            Log.w(TAG, "Could not parse interval '" + s + "'. Using default.");
            return DEFAULT_INTERVAL;
        }
    }

    /**
     * Posts a single play after the given delay, with the default used for zero or less. The queue
     * is filled first so the item to come can be logged.
     */
    private void scheduleNextAnnouncement(int interval) {
        if (!isRunning || announcements.isEmpty() || isPaused) {
            Log.d(TAG, "Not running, no announcements, or paused, cannot schedule.");
            return;
        }
        if (rotationQueue.isEmpty()) buildRotationQueue();
        scheduledAnnouncement = this::playNextAnnouncement;
        handler.postDelayed(scheduledAnnouncement, interval > 0 ? interval : DEFAULT_INTERVAL);
        Announcement next = rotationQueue.peek();
        if (next != null)
            Log.d(TAG, "Next announcement scheduled in " + interval + "ms: type=" + next.type + ", value=" + next.value + ", interval=" + next.intervalMs + "ms");
        else
            Log.d(TAG, "Next announcement scheduled in " + interval + "ms, but rotation queue is empty.");
    }

    /**
     * Runs as the posted callback. It polls one item, hands it to the listener by type, and posts
     * itself again, which keeps the rotation going until pause or stop removes the callback.
     */
    private void playNextAnnouncement() {
        if (!isRunning || isPaused) {
            Log.d(TAG, "Suppressed playNextAnnouncement: Not running or paused.");
            return;
        }
        if (rotationQueue.isEmpty()) buildRotationQueue();
        Announcement a = rotationQueue.poll();
        if (a == null) {
            Log.w(TAG, "No announcement to play (rotationQueue empty). Rebuilding and trying again.");
            buildRotationQueue();
            a = rotationQueue.poll();
            // If even a fresh build is empty, nothing is reposted and the rotation ends until
            // something schedules it again.
            if (a == null) return;
        }
        Log.d(TAG, "Playing announcement: type=" + a.type + ", value=" + a.value + ", interval=" + a.intervalMs);
        // lastPlayed is recorded even when no listener is set or the type is unknown.
        lastPlayed = a;
        if (currentListener != null) {
            if ("video".equalsIgnoreCase(a.type)) {
                // A value starting with "http" is used as is; any other value is treated as a path
                // and prefixed with the fixed base address.
                String url = a.value.startsWith("http") ? a.value : "https://media-portal.example/" + a.value;
                currentListener.onVideoAnnouncement(url);
            } else if ("video_banner".equalsIgnoreCase(a.type)) {
                String url = a.value.startsWith("http") ? a.value : "https://media-portal.example/" + a.value;
                currentListener.onVideoBannerAnnouncement(url);
            } else if ("text".equalsIgnoreCase(a.type)) {
                currentListener.onTextAnnouncement(a.value);
            } else {
                // Unknown type - ignore
                Log.w(TAG, "Unknown announcement type: " + a.type + ". Ignoring.");
            }
        }
        Announcement next = rotationQueue.peek();
        // The next wait is the interval of the item just played, not of the item coming next.
        int interval = a.intervalMs > 0 ? a.intervalMs : DEFAULT_INTERVAL;
        scheduledAnnouncement = this::playNextAnnouncement;
        handler.postDelayed(scheduledAnnouncement, interval);
        if (next != null)
            Log.d(TAG, "Next announcement after this will be: type=" + next.type + ", value=" + next.value + ", in " + interval + "ms (interval=" + next.intervalMs + "ms)");
        else
            Log.d(TAG, "Next announcement after this will be in " + interval + "ms, but rotation queue is empty.");
    }

    // --- ROTATION QUEUE LOGIC ---
    private void buildRotationQueue() {
        // A snapshot of the volatile list, so the shuffle never alters the shared list.
        List<Announcement> list = new ArrayList<>(announcements);
        // Shuffle
        Collections.shuffle(list, rand);
        // Reverse the order on every other rebuild
        if (queueFlip++ % 2 == 1) Collections.reverse(list);
        rotationQueue.clear();
        rotationQueue.addAll(list);
        Log.d(TAG, "Rotation queue rebuilt. Next announcements: " + list.size());
        if (!rotationQueue.isEmpty()) {
            Announcement first = rotationQueue.peek();
            Log.d(TAG, "First in rotation: type=" + first.type + ", value=" + first.value + ", interval=" + first.intervalMs);
        }
    }

    public Announcement getLastPlayed() {
        return lastPlayed;
    }
}
