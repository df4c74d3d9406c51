package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.AdException;

/**
 * Reports an SDK error to url; the error's description is POSTed as the body.
 */
public class ErrorBeacon {
    public final String url;
    public final Payload payload;

    public ErrorBeacon(String url, AdException error) {
        this.url = url;
        // error must not be null. Only its description text is kept, not the exception itself.
        this.payload = new Payload(error.getDescription());
    }

    public static class Payload {
        private final String body;

        /**
         * Package-private, so only ErrorBeacon builds a payload.
         */
        Payload(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
