package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns a beacon into the URL that is requested for it.
 */
public class Serializer {
    public String serialize(AdBeacon beacon) {
        String separator = beacon.url.contains("?") ? "&" : "?";
        return beacon.url + separator + "target=" + beacon.target;
    }

    public String serialize(ErrorBeacon beacon) {
        return beacon.url + "?code=" + URLEncoder.encode(beacon.errorCode.name(), StandardCharsets.UTF_8);
    }
}
