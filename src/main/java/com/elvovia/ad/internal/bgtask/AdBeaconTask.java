package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.Serializer;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

/**
 * Sends a serialized ad beacon. When this returns false the runner sleeps, then puts the retry at
 * the front of the queue, not in the waiting list.
 */
public class AdBeaconTask extends BackgroundTask {
    public final AdBeacon beacon;
    public final Serializer serializer;
    public final HttpClient httpClient;

    public AdBeaconTask(AdBeacon beacon, Serializer serializer, HttpClient httpClient) {
        super(TaskType.AdBeaconRequest);
        this.beacon = beacon;
        this.serializer = serializer;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        // sendが失敗するかHTTP応答が200以外の場合はbackground taskの再試行を考慮してfalseを返す。
        // 逆にsendに成功しHTTP応答が200の場合はtrueを返す。
        String body = this.serializer.serialize(this.beacon);
        Result<HttpResponse> result = this.httpClient.send(body);
        if (!result.success) {
            return false;
        } else {
            return result.value.statusCode == 200;
        }
    }
}
