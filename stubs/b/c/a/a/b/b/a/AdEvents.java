// Stand-in for the measurement SDK behind this package (not served anywhere); see AdSession.
package b.c.a.a.b.b.a;

/** A session's ad events, while the session runs. */
public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("no session");
        }
        return new AdEvents(session);
    }

    public void loaded(VastProperties properties) {
        session.checkRunning();
        AdSession.events.add("loaded(" + properties + ")");
    }

    /** The impression. */
    public void a() {
        session.checkRunning();
        AdSession.events.add("impression");
    }
}
