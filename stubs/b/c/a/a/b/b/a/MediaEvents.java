// Stand-in for the measurement SDK behind this package (not served anywhere); see AdSession.
package b.c.a.a.b.b.a;

/**
 * A session's video events. They need a running session and arguments in range.
 */
public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("no session");
        }
        return new MediaEvents(session);
    }

    public void start(float duration, float volume) {
        if (duration <= 0 || volume < 0 || volume > 1) {
            throw new IllegalArgumentException("start(" + duration + ", " + volume + ")");
        }
        event("start(" + duration + ", " + volume + ")");
    }

    public void firstQuartile() {
        event("firstQuartile");
    }

    public void midpoint() {
        event("midpoint");
    }

    public void thirdQuartile() {
        event("thirdQuartile");
    }

    public void complete() {
        event("complete");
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

    private void event(String name) {
        session.checkRunning();
        AdSession.events.add(name);
    }
}
