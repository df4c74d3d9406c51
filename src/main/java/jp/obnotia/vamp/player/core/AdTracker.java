/*
 * A static map from id to attached trackers lets either side talk without holding a reference. A
 * sender looks up the id, copies its tracker list under the lock and posts delivery to the main
 * thread, where each tracker turns the action into a call on its AdListener. A tracker hears
 * nothing until attached and stops after release; the id's entry goes once its last tracker
 * leaves. Cancel only marks the tracker skipped, so a later close reports skipped as true.
 */
package jp.obnotia.vamp.player.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * A channel between the player activity and its controller inside the app, by id: what is sent on
 * an id reaches, on the main thread, the trackers attached on that id.
 */
public class AdTracker {
    static final String ACTION_BASE = "jp.obnotia.vamp.player.action.";
    static final String ACTION_PLAY = ACTION_BASE + "play";
    static final String ACTION_COMPLETED = ACTION_BASE + "completed";
    static final String ACTION_CLOSE = ACTION_BASE + "close";
    static final String ACTION_CANCEL = ACTION_BASE + "cancel";
    static final String ACTION_RESUME = ACTION_BASE + "resume";

    public interface AdListener {
        void onSendBeacon(String event, Map<String, String> data);

        void onClose(boolean completed, boolean skipped);

        void onFail(VAMPPlayerError error);

        void onPlay();

        void onComplete();
    }

    /**
     * Guarded by synchronizing on the map itself; every read and change below takes that lock.
     */
    private static final Map<Long, List<AdTracker>> trackers = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Random random = new Random();

    private final long id;
    private final AdListener listener;
    /**
     * Per tracker and never reset, so one cancel marks every later close on this tracker as
     * skipped.
     */
    private boolean skipped;

    public AdTracker(long id, AdListener listener) {
        this.id = id;
        this.listener = listener;
    }

    /**
     * A new id; never -1, which means "none".
     */
    public static long generateId() {
        // Clearing the sign bit keeps the result between 0 and Long.MAX_VALUE; a raw -5, for
        // instance, becomes Long.MAX_VALUE - 4.
        return random.nextLong() & Long.MAX_VALUE;
    }

    public void attach(Context context) {
        synchronized (trackers) {
            if (!trackers.containsKey(id)) {
                trackers.put(id, new ArrayList<>());
            }
            // The same tracker attached twice is listed twice and gets each event twice; release
            // removes one occurrence.
            trackers.get(id).add(this);
        }
    }

    public void release() {
        synchronized (trackers) {
            List<AdTracker> list = trackers.get(id);
            if (list != null) {
                list.remove(this);
                // Dropping the empty list makes send return false for this id afterwards.
                if (list.isEmpty()) {
                    trackers.remove(id);
                }
            }
        }
    }

    /**
     * Sends an action; false when no tracker listens on the id.
     */
    public static boolean sendEvent(Context context, long id, String action) {
        return send(id, action, null, false, null);
    }

    /**
     * Sends a tracking beacon by name, with its data.
     */
    public static boolean sendEvent(Context context, long id, String event, Map<String, String> data) {
        return send(id, event, data, false, null);
    }

    public static void sendError(Context context, long id, VAMPPlayerError error) {
        send(id, null, null, false, error);
    }

    public static void sendClose(Context context, long id, boolean completed) {
        send(id, ACTION_CLOSE, null, completed, null);
    }

    private static boolean send(long id, String action, Map<String, String> data, boolean completed, VAMPPlayerError error) {
        List<AdTracker> targets;
        synchronized (trackers) {
            List<AdTracker> list = trackers.get(id);
            if (list == null) {
                return false;
            }
            // The copy is taken under the lock, so attaches and releases during delivery do not
            // disturb the loop; a tracker released after this point still gets this event.
            targets = new ArrayList<>(list);
        }
        // True means only that trackers were found; delivery happens later on the main thread.
        mainHandler.post(() -> {
            for (AdTracker tracker : targets) {
                tracker.deliver(action, data, completed, error);
            }
        });
        return true;
    }

    private void deliver(String action, Map<String, String> data, boolean completed, VAMPPlayerError error) {
        // An error wins over any action; the actions are then matched in a fixed order.
        if (error != null) {
            listener.onFail(error);
        } else if (ACTION_PLAY.equals(action)) {
            listener.onPlay();
        } else if (ACTION_COMPLETED.equals(action)) {
            listener.onComplete();
        } else if (ACTION_CLOSE.equals(action)) {
            listener.onClose(completed, skipped);
        } else if (ACTION_CANCEL.equals(action)) {
            skipped = true;
        } else if (!ACTION_RESUME.equals(action)) {
            listener.onSendBeacon(action, data);
        }
    }
}
