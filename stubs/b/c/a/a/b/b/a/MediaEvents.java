// Stand-in for the measurement SDK behind this package (not served anywhere); see AdSession.
package b.c.a.a.b.b.a;

/**
 * A session's video events, made before the session starts. They need a running session; start
 * comes first and once, the quartiles in order, and the arguments in range.
 */
public final class MediaEvents {
    private final AdSession session;
    private int reached;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("no session");
        }
        AdSession.check(!session.started, "session already started");
        return new MediaEvents(session);
    }

    public void start(float duration, float volume) {
        if (duration <= 0 || volume < 0 || volume > 1) {
            throw new IllegalArgumentException("start(" + duration + ", " + volume + ")");
        }
        step(0, 1, "start(" + duration + ", " + volume + ")");
    }

    public void firstQuartile() {
        step(1, 2, "firstQuartile");
    }

    public void midpoint() {
        step(2, 3, "midpoint");
    }

    public void thirdQuartile() {
        step(3, 4, "thirdQuartile");
    }

    public void complete() {
        AdSession.check(reached >= 1, "not started");
        step(reached, 5, "complete");
    }

    public void pause() {
        event("pause");
    }

    public void resume() {
        event("resume");
    }

    public void bufferStart() {
        event("bufferStart");
    }

    public void bufferFinish() {
        event("bufferFinish");
    }

    public void skipped() {
        event("skipped");
    }

    public void volumeChange(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("volume " + volume);
        }
        event("volumeChange(" + volume + ")");
    }

    public void playerStateChange(PlayerState state) {
        event("playerStateChange(" + state + ")");
    }

    public void adUserInteraction(InteractionType type) {
        event("adUserInteraction(" + type + ")");
    }

    private void step(int from, int to, String name) {
        AdSession.check(reached == from, name + " out of order");
        event(name);
        reached = to;
    }

    private void event(String name) {
        session.checkRunning();
        AdSession.events.add(name);
    }
}
