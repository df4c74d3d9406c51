package jp.obnotia.vamp.player.view;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * What the web end card's script may call, as window.vamp.close() and window.vamp.event(type);
 * calls reach the listener on the main thread.
 */
public class WebEventHost {
    public interface WebEventListener {
        void onClose();

        /** 0 reload, 1 copy the page's link, 2 open it outside. */
        void onEvent(int type);
    }

    private final WebEventListener listener;
    /**
     * JavascriptInterface methods are called on a WebView background thread, so each call is
     * posted here before it reaches the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebEventHost(WebEventListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void close() {
        handler.post(listener::onClose);
    }

    @JavascriptInterface
    public void event(int type) {
        // The type is passed on as given, and the listener decides what any value outside 0 to 2
        // means.
        handler.post(() -> listener.onEvent(type));
    }
}
