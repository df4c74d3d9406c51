package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

/**
 * Requests a VAST beacon URL. Failures return false, so the runner retries it with the default
 * delayed scheduling.
 */
public class VastBeaconTask extends BackgroundTask {
    public final String url;
    public final HttpClient httpClient;

    public VastBeaconTask(String url, HttpClient httpClient) {
        super(TaskType.VastBeaconRequest);
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        // Returns true on success, false on failure,
        // i.e. when httpClient.send fails or the response status is not 200.
        Result<HttpResponse> result = this.httpClient.send(this.url);
        if (!result.success) {
            return false;
        } else {
            return result.value.statusCode == 200;
        }
    }
}
