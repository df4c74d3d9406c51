/*
 * Downloads a JavaScript library from url and stores the response body in ContentCacheManager
 * under that same url. It returns false on a failed send or a missing body, so
 * BackgroundTaskRunner schedules a delayed retry through waitingTasks.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.ContentCacheManager;
import com.elvovia.ad.internal.util.Result;

public class OmidJsLibDownloadTask extends BackgroundTask {
    public final String url;
    public final HttpClient httpClient;
    public final ContentCacheManager storage;
    public final Logger logger;

    public OmidJsLibDownloadTask(
            String url, HttpClient httpClient, ContentCacheManager storage, Logger logger) {
        super(TaskType.OmidJsLibRequest);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        Result<HttpResponse> resp = this.httpClient.send(this.url);
        // A transport failure is logged with its message; resp.error is read only in this branch.
        if (!resp.success) {
            this.logger.log("com.elvovia.ad.internal.bgtask.c", "omid js lib download failed with error " + resp.error.getMessage());
            return false;
        }
        String body = resp.value.body();
        // A response without a body is logged as OMID_JS_LIB_DOWNLOAD_FAILED.
        if (body == null) {
            this.logger.log(new AdException(ErrorCode.OMID_JS_LIB_DOWNLOAD_FAILED));
            return false;
        }
        // Stored only after a body arrives, keyed by the download url.
        this.storage.putOmidJsLib(this.url, body);
        return true;
    }
}
