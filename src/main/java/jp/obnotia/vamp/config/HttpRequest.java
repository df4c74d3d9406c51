/*
 * doInBackground keeps the status, body or exception in fields, and onPostExecute reads them to
 * choose the callback.
 */
package jp.obnotia.vamp.config;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * One GET. Any HTTP answer goes to onSuccess with its status code; a request that could not be
 * made goes to onError. Callbacks run on the main thread.
 */
public class HttpRequest extends AsyncTask<String, Void, Void> {
    /**
     * Applies separately to connecting and to reading.
     */
    static final int TIMEOUT_MS = 10000;

    public interface ResponseListener {
        void onSuccess(int statusCode, String body);

        void onCancelled();

        void onError(Exception e, int statusCode, String body);
    }

    private final String url;
    private final ResponseListener listener;
    private int statusCode;
    private String body;
    private Exception error;

    public HttpRequest(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            statusCode = connection.getResponseCode();
            // A status of 400 or more is read from the error stream, so its body still reaches
            // onSuccess. A null stream gives an empty body.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter makes the whole stream a single token.
            Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
            body = scanner != null && scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            // statusCode and body keep whatever was set before the failure: 0 and null when
            // connecting failed.
            error = e;
        } finally {
            if (connection != null) {
                // Disconnect runs whether or not reading succeeded.
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (error != null) {
            listener.onError(error, statusCode, body);
        } else {
            listener.onSuccess(statusCode, body);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets neither onSuccess nor onError, only this.
        listener.onCancelled();
    }
}
