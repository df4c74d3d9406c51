/*
 * Fetches one URL on a background thread into a file under the ad key's cache path. It writes to a
 * ".tmp" sibling first and renames it into place, so a partly written file never takes the final
 * name. doInBackground returns null on success or an error value, and onPostExecute turns that
 * result into a listener call on the main thread.
 */
package jp.obnotia.vamp.player.data;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.core.CacheInitializer;

/**
 * Downloads a URL into the cache folder of an ad key; the file appears only once it is whole.
 */
public class FileDownloader extends AsyncTask<String, Void, VAMPPlayerError> {
    static final int TIMEOUT_MS = 10000;

    public interface DownloadListener {
        void onDownloadFinished();

        void onDownloadFailed(VAMPPlayerError code);
    }

    private final String cacheKey;
    private final DownloadListener listener;

    public FileDownloader(String cacheKey, DownloadListener listener) {
        this.cacheKey = cacheKey;
        this.listener = listener;
    }

    @Override
    protected VAMPPlayerError doInBackground(String... urls) {
        // Only the first URL passed to execute is used; its cache path comes from that URL and the
        // ad key.
        File target = new File(CacheInitializer.getCachedPath(urls[0], cacheKey));
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, such as 204 or 404, counts as a server error, and nothing
            // is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return VAMPPlayerError.SERVER_ERROR;
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The rename is what publishes the file; if it fails, a cache error is reported even
            // though every byte was downloaded.
            return temp.renameTo(target) ? null : VAMPPlayerError.CACHE_SERVICE_ERROR;
        } catch (IOException e) {
            return VAMPPlayerError.CACHE_SERVICE_ERROR;
        } finally {
            // Runs on every exit. After a successful rename the temp file is already gone;
            // otherwise this removes the partial download.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(VAMPPlayerError error) {
        // A null result means success.
        if (error == null) {
            listener.onDownloadFinished();
        } else {
            listener.onDownloadFailed(error);
        }
    }
}
