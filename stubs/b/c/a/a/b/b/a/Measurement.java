// Stand-in for the measurement SDK behind this package (not served anywhere); see AdSession.
package b.c.a.a.b.b.a;

import android.content.Context;

/** The SDK as a whole: sessions start only once it is activated. */
public final class Measurement {
    private static volatile boolean active;

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
