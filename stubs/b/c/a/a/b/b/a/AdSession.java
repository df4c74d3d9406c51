// Stand-in for the measurement SDK behind this package (not served anywhere): a session that is
// created with its verification scripts, gets its ad view, starts (once Measurement is activated)
// and finishes once; an event for a session that is not running throws IllegalStateException, bad
// arguments IllegalArgumentException. Every step of every session is kept in `events` for the
// caller to read.
package b.c.a.a.b.b.a;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    /** Every step of every session, in order, as "name(args)". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private View adView;
    boolean started;
    boolean finished;

    private AdSession() {
    }

    public static AdSession createAdSession(List<String> verificationScriptUrls, String customReferenceData) {
        if (verificationScriptUrls == null) {
            throw new IllegalArgumentException("verification scripts are required");
        }
        events.add("createAdSession(" + verificationScriptUrls + (customReferenceData.isEmpty() ? "" : ", " + customReferenceData) + ")");
        return new AdSession();
    }

    public void registerAdView(View view) {
        check(!finished, "session finished");
        adView = view;
        events.add("registerAdView(" + view.getClass().getSimpleName() + ")");
    }

    public void addObstruction(View view) {
        check(!finished, "session finished");
        events.add("addObstruction(" + view.getClass().getSimpleName() + ")");
    }

    public void start() {
        check(Measurement.isActive(), "not activated");
        check(adView != null, "no ad view");
        check(!started, "session already started");
        started = true;
        events.add("start");
    }

    /** Finishes the session; nothing can follow. */
    public void a() {
        checkRunning();
        finished = true;
        events.add("finish");
    }

    void checkRunning() {
        check(started && !finished, "session not running");
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
