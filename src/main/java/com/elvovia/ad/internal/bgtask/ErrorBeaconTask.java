/*
 * Sends one error beacon, passing the serialized beacon, "POST" and the beacon payload's body to
 * the HTTP client. Returns true only when sending succeeds with status 200; any other result, or
 * an exception from serialize or send, is a failure that BackgroundTaskRunner retries through
 * waitingTasks.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.Serializer;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class ErrorBeaconTask extends BackgroundTask {
    public final ErrorBeacon beacon;
    public final Serializer serializer;
    public final HttpClient httpClient;
    public final Logger logger;

    public ErrorBeaconTask(
            ErrorBeacon errorBeacon, Serializer serializer, HttpClient httpClient, Logger logger) {
        super(TaskType.ErrorBeaconRequest);
        this.beacon = errorBeacon;
        this.serializer = serializer;
        this.httpClient = httpClient;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        logger.log("com.elvovia.ad.internal.bgtask.b", "start to send error beacon");
        String logData = serializer.serialize(beacon);
        Result<HttpResponse> result = this.httpClient.send(
                logData, "POST",
                this.beacon.payload.getBody());
        // Checking success first matters: result.value is only read once sending succeeded.
        if (!result.success) {
            return false;
        } else {
            return result.value.statusCode == 200;
        }
    }
}
