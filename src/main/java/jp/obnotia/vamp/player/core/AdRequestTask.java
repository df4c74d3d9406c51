/*
 * Runs one GET of an ad URL from an AsyncTask. onRequestStart fires before the background work;
 * then HttpRequestTask is started with an executor that runs its work at once on the calling
 * background thread. Its outcome is passed on unless this task has been cancelled, and
 * cancellation itself reports nothing.
 */
package jp.obnotia.vamp.player.core;

import android.os.AsyncTask;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.obnotia.vamp.http.HttpRequestTask;
import jp.obnotia.vamp.measurement.HttpResponse;

/**
 * Requests an ad URL through HttpRequestTask and hands back its headers, by case-insensitive name,
 * and its body on the main thread.
 */
public class AdRequestTask extends AsyncTask<String, Void, Void> {
    public interface AdRequestListener {
        void onRequestStart();

        void onRequestResult(Map<String, List<String>> headers, String body);

        void onRequestError(Exception e);
    }

    private final URL url;
    private final AdRequestListener listener;

    public AdRequestTask(URL url, AdRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the main thread before doInBackground, so onRequestStart always
        // precedes any result or error.
        listener.onRequestStart();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Runnable::run as executor runs the request's work inline on this background thread
        // instead of on a separate pool.
        new HttpRequestTask(url, "GET", new HttpRequestTask.RequestCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // A task cancelled while the request ran gives neither a result nor an error.
                if (isCancelled()) {
                    return;
                }
                // The case-insensitive comparator lets "Content-Type" and "content-type" find the
                // same entry.
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
                    // A TreeMap ordered by this comparator cannot take a null key, so nameless
                    // header entries are skipped.
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                listener.onRequestResult(headers, response.getBody());
            }

            @Override
            public void onError(Exception error) {
                if (!isCancelled()) {
                    listener.onRequestError(error);
                }
            }

            @Override
            public void onCancelled() {
            }
        }).executeOnExecutor(Runnable::run);
        return null;
    }
}
