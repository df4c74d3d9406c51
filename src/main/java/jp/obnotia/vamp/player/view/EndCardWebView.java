package jp.obnotia.vamp.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web end card: its page runs with the WebEventHost bridge and navigates inside the view; it
 * is "paused" while it can go back.
 */
public class EndCardWebView extends WebView {
    /**
     * The page reaches WebEventHost under this JavaScript name; renaming it breaks pages that call
     * it.
     */
    static final String BRIDGE_NAME = "vamp";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public EndCardWebView(Context context, WebEventHost.WebEventListener listener) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new WebEventHost(listener), BRIDGE_NAME);
    }

    public boolean isPaused() {
        return canGoBack();
    }

    public void pause() {
        // Steps back one page, so repeated calls unwind the history until isPaused turns false.
        goBack();
    }
}
